package org.obvoto.web.rest.resources;

/**
 * Stand-in for the product's exporting resource (see StandInResource).
 */
public class ExporterResource extends StandInResource {
}
