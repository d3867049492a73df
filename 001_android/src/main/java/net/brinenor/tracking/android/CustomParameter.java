/*
 * Immutable key/value pair attached to custom events, created only through the nested Builder; a
 * builder field that is never set stays null in the built object.
 */
package net.brinenor.tracking.android;

public class CustomParameter {
	private String key;
	private String value;

	private CustomParameter(CustomParameter.Builder builder) {
		key = builder.key;
		value = builder.value;
	}

	final String getKey() {
		return key;
	}

	final String getValue() {
		return value;
	}

	/**
	 * Example: key "color" and value "red" give {key: color, value: red}; a null field prints as
	 * "null".
	 */
	@Override public String toString() {
		StringBuilder builder;
		builder = new StringBuilder();
		builder.append("{");
		builder.append("key: ").append(key).append(", ");
		builder.append("value: ").append(value);
		builder.append("}");
		return builder.toString();
	}

	public static class Builder {
		private String key;
		private String value;

		public Builder key(String key) {
			this.key = key;
			return this;
		}

		public Builder value(String value) {
			this.value = value;
			return this;
		}

		/**
		 * Nothing is checked here: an empty or null key is only rejected later, when
		 * DefaultTracker.customEvent validates its parameters.
		 */
		public CustomParameter build() {
			return new CustomParameter(this);
		}
	}
}
