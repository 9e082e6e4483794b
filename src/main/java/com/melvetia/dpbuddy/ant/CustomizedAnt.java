package com.melvetia.dpbuddy.ant;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Ant;

/**
 * A customized subclass of the Ant built-in Ant task that allows to retrieve the subproject
 * object of the child ant task. This is useful when a property has to be retrieved
 * from the subproject rather than from the parent project.
 */
public class CustomizedAnt extends Ant
{
	public CustomizedAnt()
	{}
	
	public CustomizedAnt(Task owner)
	{
		super(owner);
	}
	
	/**
	 * Exposes the protected getNewProject so callers can read properties that the child build set
	 * in its own project.
	 */
	public Project getSubProject()
	{ return this.getNewProject(); }
	
	

}
