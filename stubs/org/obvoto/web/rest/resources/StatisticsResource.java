package org.obvoto.web.rest.resources;

/**
 * Stand-in for the product's usage statistics resource (see StandInResource).
 */
public class StatisticsResource extends StandInResource {
}
