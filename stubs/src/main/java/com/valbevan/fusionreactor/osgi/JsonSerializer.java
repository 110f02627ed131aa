// Stand-in for the agent's JSON serializer: Jackson for JSON and Smile, java.util.zip for GZIP and ZLIB.
package com.valbevan.fusionreactor.osgi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.smile.databind.SmileMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

public class JsonSerializer implements IJsonSerializer {
	private final ObjectMapper json = new ObjectMapper();
	private final ObjectMapper smile = new SmileMapper();

	private ObjectMapper mapper(Type type) {
		return type == Type.Smile ? smile : json;
	}

	public byte[] compress(byte[] data, ECompression compression) throws SerializationException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			OutputStream out = compression == ECompression.GZIP ? new GZIPOutputStream(bytes) : new DeflaterOutputStream(bytes);
			out.write(data);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new SerializationException("Cannot compress with " + compression, e);
		}
	}

	public byte[] decompress(byte[] data, ECompression compression) throws SerializationException {
		try {
			InputStream in = new ByteArrayInputStream(data);
			in = compression == ECompression.GZIP ? new GZIPInputStream(in) : new InflaterInputStream(in);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new SerializationException("Cannot decompress " + compression, e);
		}
	}

	public <T> T deserialize(byte[] data, Type type, Class<T> clazz) throws SerializationException {
		try {
			return mapper(type).readValue(data, clazz);
		} catch (IOException e) {
			throw new SerializationException("Cannot read " + type, e);
		}
	}

	public byte[] serializeWith(Object object, Type type) throws SerializationException {
		try {
			return mapper(type).writeValueAsBytes(object);
		} catch (IOException e) {
			throw new SerializationException("Cannot write " + type, e);
		}
	}
}
