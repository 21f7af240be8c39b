/*
 * Gives the URL and build target of each of three known servers, and finds the build target for a
 * server URL.
 */
package de.garbenor.farmpilot.app;

import android.content.Context;

import de.garbenor.farmpilot.app.R;

public enum KnownServer {
	
	PRODUCTION("release", "", "portal-host.example"), 
	INTEGRATION("integration", "INT", "integration-host.example"), 
	TEST("btTest", "TEST", "qa-host.example");

	private String buildTarget;
	private String shortName;
	private String server;
	
	private KnownServer(String buildTarget, String shortName, String server) {
		this.buildTarget = buildTarget;
		this.shortName = shortName;
		this.server = server;
	}
	
	public String getBuildTarget() {
		return buildTarget;
	}
	
	public String getShortName() {
		return shortName;
	}
	
	public String getUrl() {
		// Builds the URL with the https scheme.
		return "https://"+server+"/AgrarDatenService/mobileJSON";
	}
	
	/**
	 * Exact, case-sensitive match: "integration" gives INTEGRATION, "Integration" or null gives
	 * null.
	 */
	public static KnownServer byBuildType(String target) {
		for (KnownServer server : KnownServer.values()) {
			if (server.getBuildTarget().equals(target)) {
				return server;
			}
		}
		return null;
	}

	
	public static String getBuildTypeByServerUrl(String url, Context context) {
	    for (KnownServer server : KnownServer.values()) {
            if (server.getUrl().equalsIgnoreCase(url)) {
                return server.getBuildTarget(); 
            }
        }
        return context.getResources().getString(R.string.fp_deployment_target_individually);
  }
}
