// Stand-in for the metrics store's OSGi service.
package com.valbevan.apm.metro.api.osgi;

import com.valbevan.apm.metro.api.IMetro;

public interface IMetroService {
	IMetro service();
}
