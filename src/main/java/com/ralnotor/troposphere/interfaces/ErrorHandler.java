package com.ralnotor.troposphere.interfaces;

/**
 * Optional handler of navigation errors, kept by NavigationManager.
 */
public interface ErrorHandler {
}
