/*
 * Builds the path of the current Firefox profile once, in the constructor, from a
 * FirefoxProfileLoader's current profile and profiles home. The getters return these cached
 * values, and main prints the path or the failure's stack trace.
 */
package com.zaldenia.ng.certificate.misc;

public class Mozilla {
	private FirefoxProfileLoader firefoxProfileLoader = null;
	private FirefoxProfile currentProfile = null;
	private String profilesHome = null;
	private String currentProfilePath = null;

	public Mozilla() throws Exception {
		firefoxProfileLoader = new FirefoxProfileLoader();
		currentProfile = firefoxProfileLoader.getCurrentProfile();
		profilesHome = firefoxProfileLoader.getProfilesHome();
		
		// A relative profile path is joined to the profiles home by plain string concatenation,
		// without adding a separator.
		if (currentProfile.isRelative()) {
			currentProfilePath = getProfilesHome() + currentProfile.getPath();
		} else {
			currentProfilePath = currentProfile.getPath();
		}
	}

	public FirefoxProfile getCurrentProfile() throws Exception {
		return currentProfile;
	}

	public String getProfilesHome() {
		return profilesHome;
	}

	public String getCurrentProfilePath() throws Exception {
		return currentProfilePath;
	}

	
	public static void main(String[] args) {
		try {
			Mozilla mozilla = new Mozilla();
			System.out.println(mozilla.currentProfilePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
