package me.lorlato.core;

/** Where the SDK keeps what it knows of the user; it holds nothing yet. */
public class UserDataStore {
}
