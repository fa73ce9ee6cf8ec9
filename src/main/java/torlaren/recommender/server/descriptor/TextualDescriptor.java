/*
 * Named free-text variable holding a trimmed, non-blank string.
 */
package torlaren.recommender.server.descriptor;

public class TextualDescriptor extends Descriptor {

	private String value;
	
	public TextualDescriptor(String name, String value) {
		super(name);
		// Null or whitespace-only values throw IllegalArgumentException; other values are stored
		// trimmed.
		if (value != null && value.trim().length() > 0)
			this.value = value.trim();
		else 
			throw new IllegalArgumentException(new StringBuffer("The value in ").append(this.getName()).append(" cannot be empty.").toString());
	}

	public Object getValue() {
		return value; 
	}
	
	public String toString() {
		return new StringBuffer(super.toString()).append(value).toString();
	}
}
