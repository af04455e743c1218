package variables;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The variables of a system as named groups, kept in the order they were given.
 */
public abstract class AbstractVariables {
	private final Map<String, Variable[]> groups;
	
	protected AbstractVariables(Map<String, Variable[]> groups) {
		this.groups = Collections.unmodifiableMap(new LinkedHashMap<>(groups));
	}
	
	public Map<String, Variable[]> getGroups() {
		return groups;
	}
}
