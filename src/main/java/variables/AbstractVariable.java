package variables;

/**
 * A variable with a fixed name and no children unless a subclass gives some.
 */
public abstract class AbstractVariable implements Variable {
	private final String name;
	
	public AbstractVariable(String name) {
		this.name = name;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public Variable[] getVariables() {
		return NO_VARIABLES;
	}
	
	protected static String toEnabledString(boolean enabled) {
		return enabled ? "Enabled" : "Disabled";
	}
	
	@Override
	public String toString() {
		return name;
	}
}
