package app.di;

public final class Container {

    /**
     * Shared instance built when the class loads, with its own new Store.
     */
    public static final Container instance = new Container(new Store());

    public final Store store;

    public Container(Store store) {
        this.store = store;
    }
}
