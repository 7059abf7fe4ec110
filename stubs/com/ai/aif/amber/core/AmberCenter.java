// Stand-in for the config center: starts from a file, then hands it on to reload at each Enter
package com.ai.aif.amber.core;

import com.ai.aif.amber.callback.consumer.AmberConfigCallBack;
import com.ai.aif.msgframe.consumer.MfServiceStartup;

import java.io.FileInputStream;
import java.util.Scanner;

public class AmberCenter {
	public static void main(String[] args) throws Exception {
		MfServiceStartup.main(args);
		for(Scanner in = new Scanner(System.in); in.hasNextLine(); in.nextLine()) {
			try(FileInputStream file = new FileInputStream(args[0])) {
				new AmberConfigCallBack().reload(file);
			}
		}
	}
}
