/*
 * Process-wide holder of the parsed consumer config. updateConfig parses the XML and builds one
 * ConsumerModel per destination entry, grouping the models by name into SubjectModels. It then
 * swaps in both the map and the config, and findDestination reads names from the current map.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.asiainfo.msgframe.CfgDocument;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ContainerModel {
	private static final ContainerModel INSTANCE = new ContainerModel();
	private static volatile boolean consumer;
	private volatile CfgDocument.Cfg cfg;
	private volatile Map<String, SubjectModel> destinations = new HashMap<>();

	public static ContainerModel getInstance() {
		return INSTANCE;
	}

	public static boolean isConsumer() {
		return consumer;
	}

	public static void setConsumer(boolean consumer) {
		ContainerModel.consumer = consumer;
	}

	public CfgDocument.Cfg getCfg() {
		return cfg;
	}

	public void updateConfig(String path) {
		// The file overload turns open or parse failures into an unchecked
		// IllegalArgumentException, unlike the stream overload, which throws MsgFrameException.
		try(InputStream in = new FileInputStream(path)) {
			updateConfig(in);
		} catch (Exception e) {
			throw new IllegalArgumentException("配置文件加载失败：" + path, e);
		}
	}

	public synchronized void updateConfig(InputStream in) throws MsgFrameException {
		try {
			CfgDocument.Cfg c = CfgDocument.Factory.parse(in).getCfg();
			Map<String, SubjectModel> m = new HashMap<>();
			for(CfgDocument.Cfg.Destination d : c.getDestinationArray()) {
				// Entries sharing a name collect in one SubjectModel, with one ConsumerModel per
				// entry.
				m.computeIfAbsent(d.getName(), k -> new SubjectModel()).models.add(new ConsumerModel(d));
			}
			// Nothing is assigned until every entry has been built, so a failure part way leaves
			// the previous config in place.
			destinations = m;
			cfg = c;
		} catch (Exception e) {
			throw new MsgFrameException("配置文件解析失败", e);
		}
	}

	public SubjectModel findDestination(String name) throws MsgFrameException {
		SubjectModel s = destinations.get(name);
		if(s == null) {
			throw new MsgFrameException("找不到队列配置，队列名称：" + name);
		}
		return s;
	}
}
