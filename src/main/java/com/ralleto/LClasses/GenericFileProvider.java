/*
 * Adds nothing to FileProvider; all content-URI sharing is inherited.
 */
package com.ralleto.LClasses;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
