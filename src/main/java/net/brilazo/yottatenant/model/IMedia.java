/*
 * Empty marker interface; Media implements it, and so do Media's subclasses.
 */
package net.brilazo.yottatenant.model;

public interface IMedia {
}
