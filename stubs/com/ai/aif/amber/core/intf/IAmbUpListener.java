// Stand-in for the config center client: told the new content when its key changes
package com.ai.aif.amber.core.intf;

import java.io.InputStream;

public interface IAmbUpListener {
	void reload(InputStream inputstream);
}
