/*
 * Creates the property repository and device factory for the Ant extension, each either from a
 * class named in an Ant project property or from a shared static default. The repository is
 * initialized with the project before it is returned; the device factory is returned as is.
 */
package com.melvetia.dpbuddy.ant;

import com.melvetia.dpbuddy.DeviceFactory;
import com.melvetia.dpbuddy.DeviceFactoryImpl;
import com.melvetia.propmanagement.PropRepository;
import com.melvetia.propmanagement.ant.AntPropRepository;
import com.melvetia.util.AntUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.Project;

public class ExtensionInitializer {
	private final Log logger = LogFactory.getLog(this.getClass());

	private Project project;

	public ExtensionInitializer(Project project) { this.project = project; }

	/**
	 * One instance shared by every initializer; because instantiatePropRepository calls initialize
	 * on it each time, it ends up initialized with the project of the latest caller.
	 */
	public static final PropRepository DEFAULT_PROP_REPOSITORY = new AntPropRepository();
	public static final String PROP_REPOSITORY_PROP_NAME = "dp.prop.repos.classname";
	public PropRepository instantiatePropRepository() {
		String propReposClassName = project.getProperty(PROP_REPOSITORY_PROP_NAME);
		PropRepository propRepos = null;
		if (propReposClassName != null) {
			logger.debug(String.format("Custom property repository was specified using property '%s'. Instantiating implementing class '%s'",
					PROP_REPOSITORY_PROP_NAME, propReposClassName));
			// The named class must implement PropRepository, or the cast throws
			// ClassCastException.
			propRepos = (PropRepository) AntUtils.instantiateClass(propReposClassName);
		} else {
			propRepos = DEFAULT_PROP_REPOSITORY;
		}
		propRepos.initialize(project);

		return propRepos;
	}

	public static final DeviceFactory DEFAULT_DEVICE_FACTORY = DeviceFactoryImpl.newInstance();
	public static final String DEVICE_FACTORY_PROP_NAME = "dp.device.factory.classname";

	public DeviceFactory instantiateDeviceFactory() {
		String deviceFactoryClassName = project.getProperty(DEVICE_FACTORY_PROP_NAME);
		DeviceFactory deviceFactory = null;
		if (deviceFactoryClassName != null) {
			logger.debug(String.format("Custom device factory was specified using property '%s'. Instantiating implementing class '%s'",
					DEVICE_FACTORY_PROP_NAME, deviceFactoryClassName));
			// Unlike the repository, the factory gets no initialize call here.
			deviceFactory = (DeviceFactory) AntUtils.instantiateClass(deviceFactoryClassName);
		} else {
			deviceFactory = DEFAULT_DEVICE_FACTORY;
		}
		return deviceFactory;
	}
}
