package com.melvetia.dpbuddy.xmltransform;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPConnection;
import com.melvetia.util.AntUtils;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.util.Map;

import org.apache.tools.ant.Project;

/**
 * Groovy Evaluator of expressions.
 * Ant properties are available as variables in evaluated expressions, as well as the Ant project
 * under the name "antProject".
 *
 */
public class GroovyExpressionEvaluator {

	private Project project;
	private DPConnection dpConnection;
	/**
	 * Optional. When null, no extra variables are bound.
	 */
	private Map<String, Object> vars;

	/**
	 * Default constructor
	 */
	public GroovyExpressionEvaluator() {
	}

	/**
	 * Creates instance of the evaluator
	 * @param project the Ant project that will be bound to Groovy namespace so that Ant properties can be
	 * accessed by Groovy code
	 */
	public GroovyExpressionEvaluator(Project project) {
		this.project = project;
	}

	/**
	 * Creates instance of the evaluator
	 * @param project the Ant project that will be bound to Groovy namespace so that Ant properties can be
	 * accessed by Groovy code
     * @param dpConnection the connection that will be bound to Groovy namespace as variable 'dp'
	 */
	public GroovyExpressionEvaluator(Project project, DPConnection dpConnection) {
		this(project);
		this.dpConnection = dpConnection;
	}

	/**
	 * Sets the Ant project that will be bound to Groovy namespace so that Ant properties can be accessed
	 * by Groovy code
	 * @param project the Ant project that will be bound to Groovy namespace so that Ant properties can be
	 * accessed by Groovy code
	 */
	public void setProject(Project project) {
		this.project = project;
	}

	/**
	 * Sets the connection that will be bound to Groovy namespace as variable 'dp'
	 * @param dpConnection the DataPower connection.
	 */
	public void setDpConnection(DPConnection dpConnection) {
		this.dpConnection = dpConnection;
	}

	/**
	 * Set more variables like Ant properties. These variables can be then used in expressions like regular
	 * Groovy variables.
	 * @param vars map of additional properties that can be accessed by Groovy code as variables. The keys
	 * of the map will be property names while the values can be any Groovy objects
	 */
	public void setVariables(Map<String, Object> vars) {
		this.vars = vars;
	}

	/**
	 * Evaluate Groovy expression that must return boolean value. The expression
	 * can also include properties (variables) accessible by Ant project.
	 * @param expression the expression must be Groovy expression returning boolean value.
	 * @return true or false depending on the result of expression evaluation.
	 */
	public boolean evaluateBoolean(String expression) {
		// A new binding and shell are built on every call, so setter changes apply to the next
		// evaluation.
		AntBinding binding = new AntBinding();
		if (project != null) {
			binding.setProject(project);
		}
		if (dpConnection != null) {
			setDPConnectionVariables(binding, dpConnection);
		}
		if (vars != null) {
			setVariables(binding, vars);
		}
		GroovyShell shell = new GroovyShell(binding);
		Object value = shell.evaluate(expression);
		// Groovy truthiness is not applied: the result must be a Boolean. A number, a string or
		// null is rejected, and null is reported as "null".
		if (!((value instanceof Boolean))) {
			throw new DPBuddyException("The expression '%s' is not a boolean expression, the expression's return "
					+ "type is %s", expression, value != null ? value.getClass().getName() : "null");
		}

		return (Boolean)value;
	}

	private void setDPConnectionVariables(Binding binding, DPConnection dpConnection) {
		binding.setVariable("dp", dpConnection);
	}

	private static Binding setVariables(Binding binding, Map<String, Object> vars) {
		for(Map.Entry<String, Object> prop:vars.entrySet()) {
			binding.setVariable(prop.getKey(), prop.getValue());
			// Each variable is bound twice, under its key and under the camel-case form of the
			// key.
			binding.setVariable(AntUtils.toCamelCase(prop.getKey()), prop.getValue());
		}
		return binding;
	}

	/**
	 * This binding exposes Ant properties (also in camel case form) and the Ant project as Groovy variables.
	 */
	public static class AntBinding extends Binding {

		private Project project;
		public static final String ANT_PROJECT_NAME = "antProject";

		AntBinding() {
			super();
		}

		AntBinding(Project project) {
			super();
			this.project = project;
		}

		public void setProject(Project project) {
			this.project = project;
		}

		/**
		 * Lookup order is Ant property, then 'antProject', then ordinary binding variables. An Ant
		 * property therefore hides a bound variable or the project with the same name.
		 */
		@Override
		public Object getVariable(String name) {
			Object val = getAntProperty(name);
			if (val == null) {
				val = getPredefined(name);
			}
			if (val == null) {
				val = super.getVariable(name);
			}
			return val;
		}

		/**
		 * Reports Ant properties and bound variables only. The predefined 'antProject' name is not
		 * counted here.
		 */
		@Override
		public boolean hasVariable(String name) {
			if (getAntProperty(name) != null) {
				return true;
			}
			return super.hasVariable(name);
		}

		private Object getAntProperty(String name) {
			if (project == null) {
				return null;
			}
			// Tries the name as given first, then its camel-case-to-dot-notation form.
			Object val = project.getProperty(name);
			if (val == null) {
				val = project.getProperty(AntUtils.camelCaseToDotNotation(name));
			}
			return val;
		}
		private Object getPredefined(String name) {
			if (ANT_PROJECT_NAME.equals(name)) {
				// May return null when no project has been set.
				return project;
			}
			return null;
		}

	}
}
