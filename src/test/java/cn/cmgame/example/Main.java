package cn.cmgame.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (mvn -q test-compile exec:java): runs the example host's flow under Robolectric. The flow
 * starts the stand-in server, points the SDK at it, launches GameOpenActivity and drives the host calls.
 */
public class Main {

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result r = JUnitCore.runClasses(HostFlow.class);
		for (Failure f : r.getFailures())
			System.out.println(f.getTrace());
		System.out.println("host flow: " + (r.wasSuccessful() ? "done" : "failed") + ", screens in target/screens/");
		System.exit(r.wasSuccessful() ? 0 : 1);
	}
}
