/*
 * Subclasses Nebula's default gallery group renderer without changing any of its behaviour.
 */
package com.calnovia.filefreak.component;

import org.eclipse.nebula.widgets.gallery.DefaultGalleryGroupRenderer;

public class CustomGalleryGroupRenderer extends DefaultGalleryGroupRenderer
{
}
