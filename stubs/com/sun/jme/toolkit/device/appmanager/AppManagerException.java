/*
 * Stand-in for the host emulator's application manager failure: the checked exception that
 * reading the installed suites may throw.
 */
package com.sun.jme.toolkit.device.appmanager;

/**
 * The application manager could not do what was asked.
 */
public class AppManagerException extends Exception {
}
