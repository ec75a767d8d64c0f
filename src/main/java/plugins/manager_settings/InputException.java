package plugins.manager_settings;

/** A value entered in a settings form was refused; the message tells the user why. */
class InputException extends Exception {

	InputException(String msg) {
		super(msg);
	}

}
