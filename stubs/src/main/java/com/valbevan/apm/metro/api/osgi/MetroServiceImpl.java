// Stand-in for the metrics store's OSGi service: hands out the one static store.
package com.valbevan.apm.metro.api.osgi;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.MetroStore;

public class MetroServiceImpl implements IMetroService {
	public IMetro service() {
		return MetroStore.get();
	}
}
