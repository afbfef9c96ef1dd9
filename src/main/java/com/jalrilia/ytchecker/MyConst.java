package com.jalrilia.ytchecker;

/**
 * Marker interface that the app's classes implement.
 */
public interface MyConst {
}
