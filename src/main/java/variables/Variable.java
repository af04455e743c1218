package variables;

/**
 * A named value of a system, read live, with optional child variables.
 */
public interface Variable {
	Variable[] NO_VARIABLES = new Variable[0];
	
	String getName();
	
	String getValue();
	
	Variable[] getVariables();
}
