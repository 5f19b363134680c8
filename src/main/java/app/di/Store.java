package app.di;

public final class Store {
}
