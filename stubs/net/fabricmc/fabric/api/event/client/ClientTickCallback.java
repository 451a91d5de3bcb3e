// Stand-in for Fabric API's client tick event: the host fires it once a game tick.
package net.fabricmc.fabric.api.event.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;

public interface ClientTickCallback {
	Event EVENT = new Event();

	void tick(class_310 client);

	final class Event {
		private final List<ClientTickCallback> callbacks = new ArrayList<>();

		public void register(ClientTickCallback callback) {
			callbacks.add(callback);
		}

		public void fire(class_310 client) {
			for (ClientTickCallback callback : callbacks) {
				callback.tick(client);
			}
		}
	}
}
