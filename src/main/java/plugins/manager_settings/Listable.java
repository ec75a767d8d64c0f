package plugins.manager_settings;

/** An item of a settings list, known by its id. */
abstract class Listable {

	final String id;

	Listable(String id) {
		this.id = id;
	}

}
