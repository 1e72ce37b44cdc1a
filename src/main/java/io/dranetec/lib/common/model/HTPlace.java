package io.dranetec.lib.common.model;

/**
 * Member type of HTLiteParams; it carries no fields of its own.
 */
public class HTPlace {
}
