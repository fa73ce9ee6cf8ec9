/*
 * Holds a named descriptor whose value is an int, boxed once; toString puts the number after the
 * base text.
 */
package torlaren.recommender.server.descriptor;

public class NumericDescriptor extends Descriptor {

	private Integer value;

	public NumericDescriptor(String name, int value) {
		super(name);
		this.value = Integer.valueOf(value);
	}

	public Object getValue() {
		return value; 
	}
	
	public String toString() {
		return new StringBuffer(super.toString()).append(value).toString();
	}
}
