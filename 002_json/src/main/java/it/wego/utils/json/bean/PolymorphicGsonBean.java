package it.wego.utils.json.bean;

/**
 * Interface to recognize the polymorphic bean requirements.
 *
 */
public interface PolymorphicGsonBean {

}
