package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.ConsumerModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SubjectModel {
	final List<ConsumerModel> models = new ArrayList<>();

	// A broker with no tags serves them all; "*" asks for every broker
	public List<ConsumerModel> findConsumerModel(String... tags) {
		List<String> asked = Arrays.asList(tags);
		return models.stream().filter(model -> model.tags == null || asked.contains("*")
				|| Arrays.stream(model.tags.split("\\|\\|")).anyMatch(asked::contains)).toList();
	}
}
