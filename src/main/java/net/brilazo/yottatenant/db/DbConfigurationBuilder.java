/*
 * Builds a db4o embedded configuration: objects load seven levels deep, updates store ten levels
 * deep, constructors run on load, and Notification updates and deletes cascade to referenced
 * objects.
 */
package net.brilazo.yottatenant.db;

import com.db4o.Db4oEmbedded;
import com.db4o.config.EmbeddedConfiguration;

import net.brilazo.yottatenant.model.Notification;

public class DbConfigurationBuilder {

	public EmbeddedConfiguration getConfiguration() {
		EmbeddedConfiguration configuration = Db4oEmbedded.newConfiguration();
		configuration.common().activationDepth(7);
		configuration.common().updateDepth(10);
		configuration.common().callConstructors(true);
		configuration.common().objectClass(Notification.class).cascadeOnUpdate(true);
		configuration.common().objectClass(Notification.class).cascadeOnDelete(true);
		return configuration;
	}
}
