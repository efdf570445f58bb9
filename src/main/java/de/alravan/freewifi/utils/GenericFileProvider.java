/*
 * Declares an empty FileProvider subclass that inherits all of its behaviour unchanged.
 */
package de.alravan.freewifi.utils;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider{
}
