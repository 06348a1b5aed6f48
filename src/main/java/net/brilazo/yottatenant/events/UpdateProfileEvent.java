/*
 * Carries one public, mutable Profile reference to whoever receives the object.
 */
package net.brilazo.yottatenant.events;

import net.brilazo.yottatenant.model.Profile;

public class UpdateProfileEvent {
    public Profile profile;
}
