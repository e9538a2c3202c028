// Stand-in in stubs/: replaces the Google Play services analytics hit builders, which are not
// available in this build. Each builder collects its fields into a plain map.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each builder keeps its fields under plain keys such as "type" and "category" and build() returns
 * a fresh map. The library's builders instead use its own hit parameter keys.
 */
public class HitBuilders {
	private HitBuilders() {
	}

	public static class EventBuilder {
		private final Map<String, String> fields = new LinkedHashMap<>();

		public EventBuilder() {
			fields.put("type", "event");
		}

		public EventBuilder(String category, String action) {
			this();
			setCategory(category);
			setAction(action);
		}

		public EventBuilder setCategory(String category) {
			fields.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			fields.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			fields.put("label", label);
			return this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<>(fields);
		}
	}

	public static class AppViewBuilder {
		public Map<String, String> build() {
			Map<String, String> fields = new LinkedHashMap<>();
			fields.put("type", "appview");
			return fields;
		}
	}

	public static class ExceptionBuilder {
		private final Map<String, String> fields = new LinkedHashMap<>();

		public ExceptionBuilder() {
			fields.put("type", "exception");
		}

		public ExceptionBuilder setDescription(String description) {
			fields.put("description", description);
			return this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<>(fields);
		}
	}
}
