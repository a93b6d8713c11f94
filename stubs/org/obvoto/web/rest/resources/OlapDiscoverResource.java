package org.obvoto.web.rest.resources;

/**
 * Stand-in for the product's OLAP discovery resource (see StandInResource).
 */
public class OlapDiscoverResource extends StandInResource {
}
