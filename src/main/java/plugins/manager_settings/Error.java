package plugins.manager_settings;

/** A configuration error (not java.lang.Error): recorded for the save that raised it. */
class Error {

	Error(String message, Listable source) {
		Settings.errors.add(message);
	}

}
