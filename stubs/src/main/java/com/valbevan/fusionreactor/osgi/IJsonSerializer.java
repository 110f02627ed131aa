// Stand-in for the agent's JSON serializer service: JSON/Smile conversion and compression.
package com.valbevan.fusionreactor.osgi;

public interface IJsonSerializer {
	enum ECompression { GZIP, ZLIB }

	enum Type { Json, Smile }

	byte[] compress(byte[] data, ECompression compression) throws SerializationException;

	byte[] decompress(byte[] data, ECompression compression) throws SerializationException;

	<T> T deserialize(byte[] data, Type type, Class<T> clazz) throws SerializationException;

	byte[] serializeWith(Object object, Type type) throws SerializationException;
}
