package it.wego.utils.json;

/**
 * Interface to define a base interface for all beans participating to the JSON Protocol
 *
 */
public interface JsonBean {
}
