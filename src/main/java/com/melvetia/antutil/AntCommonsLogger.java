/*
 * Routes Commons Logging calls into the Ant project bound to the calling thread. Messages that
 * carry no exception also go to SLF4J loggers under the "dpbuddy" name. init and makeDefault
 * register this class name as the factory's Log implementation attribute, so later
 * LogFactory.getLog calls build AntCommonsLogger instances; deregister restores the earlier value.
 * setProject stores one project per thread, and each log call reads it, falling back to a new
 * console project when none is bound. A static LoggerConfiguration, shared by all instances, sets
 * the warning prefix, task-name prefixing and the raising of info and debug levels.
 */
package com.melvetia.antutil;

import com.melvetia.util.AntUtils;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Commons Logging {@link Log} implementation that sends messages to the Ant project log of the current thread
 * and to the SLF4J "dpbuddy" loggers.
 */

public class AntCommonsLogger implements Log, Serializable {

   public static final String  LOGBACK_DPBUDDY_ROOT_LOGGER_NAME = "dpbuddy";
   /**
    * Project property that, when true, lets messages from loggers whose names start with
    * org.apache.http through; see log.
    */
   public static final String  LOG_HTTP_PROP = "dpbuddy.log.http";
   
   /**
    * Value of the factory's Log implementation attribute saved by makeDefault before it is
    * replaced, and written back by deregister; stays null until makeDefault replaces the
    * attribute.
    */
   private static String previousDefault;
   // The project is kept per thread so that concurrent projects/threads log to their own project
   private static ThreadLocal<Project> threadContext = new ThreadLocal<Project>();
   /**
    * Set on every init call and read only there, to choose the name of the returned Log; null
    * becomes the empty name.
    */
   private static String rootLogger = null;
   private static final String COMMONS_LOG_DEFAULT_LOG_IMPL_PROP = "org.apache.commons.logging.Log";

   /**
    * Installs this class as the default Commons Logging implementation.
    * 
    * @param rootLoggerParam
    *           the root logger to use.
    * @return Log instance.
    */
   public static Log init(String rootLoggerParam) {
      return init(null, rootLoggerParam);
   }

   /**
    * A null project leaves any project already bound to this thread in place. The returned Log is
    * fetched from LogFactory only after makeDefault has registered this class, under
    * rootLoggerParam or "" when that is null.
    */
   public static Log init(Project project, String rootLoggerParam) {
      AntCommonsLogger.rootLogger = rootLoggerParam;
      makeDefault();

      String initialLogger = "";
      if (rootLogger != null) {
         initialLogger = rootLogger;
      }
      
      if (project != null) {
         setProject(project);
      }
      
      return LogFactory.getLog(initialLogger);
   }

   /**
    * Binds the project to the calling thread only; other threads keep their own project or none.
    */
   public static void setProject(Project project) {
      AntCommonsLogger.threadContext.set(project);
   }

   /**
    * Returns at once when this class is already registered, so previousDefault keeps the value
    * from before the first registration. releaseAll drops cached factories and their Log instances
    * so names fetched afterwards are built anew. The context class loader is switched to the one
    * that defined this class so the factory can resolve the class name through it.
    */
   static void makeDefault() {

      if (isSetAsDefault()) {
         return;
      }
      LogFactory.releaseAll();
      previousDefault = (String) LogFactory.getFactory().getAttribute(COMMONS_LOG_DEFAULT_LOG_IMPL_PROP);
      Thread.currentThread().setContextClassLoader(AntCommonsLogger.class.getClassLoader());
      LogFactory.getFactory().setAttribute(COMMONS_LOG_DEFAULT_LOG_IMPL_PROP, AntCommonsLogger.class.getName());
   }

   private static boolean isSetAsDefault() {
      String currentFactory = (String) LogFactory.getFactory().getAttribute(COMMONS_LOG_DEFAULT_LOG_IMPL_PROP);
      return AntCommonsLogger.class.getName().equals(currentFactory);
   }

   /**
    * Shared by every instance and thread; changing it affects every later message.
    */
   private static LoggerConfiguration loggerConfiguration = LoggerConfiguration.ANT_CONFIG;
   
   public static void setLoggerConfiguration(LoggerConfiguration loggerConfig) {
      loggerConfiguration = loggerConfig;
   }
   
   /**
    * Releases cached Log instances before restoring the saved attribute, so instances handed out
    * earlier are not reused by the factory; if makeDefault never replaced the attribute, null is
    * written back.
    */
   public static void deregister() {

      LogFactory.releaseAll();
      LogFactory.getFactory().setAttribute(COMMONS_LOG_DEFAULT_LOG_IMPL_PROP, previousDefault);

   }

   public static Project getProject() {
      Project project = threadContext.get();  
      
      return project;
   }

   private static boolean warningFlag = true;

   private static void printWarning() {

      if (AntCommonsLogger.warningFlag) {
         System.out.println("WARNING-AntCommonsLogger was not properly initialized. You must initialize AntLogger "
            + "by calling AntLogger.init before using it.");
      }
      AntCommonsLogger.warningFlag = false;
   }

   /**
    * SVUID.
    */
   private static final long serialVersionUID = 1L;

   /** The log name for this instance. */
   protected String name = null;
   
   private static final String APACHE_HTTP_LOGGER_NAME = "org.apache.http";

   /**
    * Constructor
    * 
    * @param name
    *           the name.
    */
   public AntCommonsLogger(String name) {
      super();
      this.name = name;
   }

   /**
    * Builds a project whose DefaultLogger prints INFO and more severe messages to System.out and
    * System.err. A new one is made on each log call from a thread with no bound project, and it is
    * not stored.
    */
   private Project createProject() throws BuildException {
      Project project;
      project = new Project();
      project.init();
      DefaultLogger antLogger = new DefaultLogger();
      antLogger.setOutputPrintStream(System.out);
      antLogger.setErrorPrintStream(System.err);
      antLogger.setMessageOutputLevel(Project.MSG_INFO);
      project.addBuildListener(antLogger);
      return project;
   }

   private boolean isApacheHttpLoggingEnabled(Project project) {
      return AntUtils.isPropertyTrue(project, LOG_HTTP_PROP) ;
   }
   
   /**
    * Common method to delegate to the ant logging mechanism.
    * 
    * @param level
    *           the log level.
    * @param msg
    *           the message.
    * @param ex
    *           a throwable.
    */
   private void log(int level, String msg, Throwable ex) {
      // Order matters: the project is resolved first because the http filter reads its property,
      // and the warning prefix is added before either sink so Ant and SLF4J both see it. Example:
      // with prefix P, warn("x") logs "Px" at MSG_WARN.
      Project project = getProject();
      if (project == null) {
         project = createProject();
      }
      
      // If the logger is for an Apache Http client and the 'log http' property is not set, ignore the logging message
      if (this.name != null && this.name.startsWith(APACHE_HTTP_LOGGER_NAME) 
         && !isApacheHttpLoggingEnabled(project)) {
         return;
      }

      // Null when the calling thread runs no Ant task; the message then goes out without a task
      // prefix and to the bare "dpbuddy" SLF4J logger.
      Task task = project.getThreadTask(Thread.currentThread());
      
      if (level == Project.MSG_WARN) {
         msg = loggerConfiguration.getWarningPrefix() + msg;
      }
      
      // Messages with a throwable go only to the Ant project, which receives the exception; they
      // are not sent to SLF4J.
      if (ex == null) {
         performLogging(project, task, msg, level);
      }
      else {
         project.log(msg, ex, level);
      }
      
   }

   private void performLogging(Project project, Task task, String msg, int level) {
      // The task form lets Ant listeners show the task name; it is used only while a task runs and
      // the configuration asks for it.
      if (task != null && loggerConfiguration.isPrefixWithTaskName()) {
         project.log(task, msg, level);
      }
      else {
         project.log(msg, level);
      }
      
      // SLF4J gets the message whichever Ant form was used.
      logUsingLogback(task, msg, level);
   }

   private void logUsingLogback(Task task, String msg, int level) {
      // The logger name is "dpbuddy" followed by "." and the task name as returned by
      // AntUtils.removeTaskPrefix, so each task gets a child logger whose level can be set on its
      // own.
      String loggerName = LOGBACK_DPBUDDY_ROOT_LOGGER_NAME;
      if (task != null) {
         loggerName += "." + AntUtils.removeTaskPrefix(task.getTaskName());
      }
      
      // Send the log message to the SLF4J/Logback logger
      Logger logbackLogger = LoggerFactory.getLogger(loggerName);
    // Ant levels map as ERR to error, WARN to warn, INFO to info, VERBOSE to debug and DEBUG to
    // trace. A level disabled on the SLF4J logger, or any other level value, is dropped for SLF4J
    // only.
    if (level == Project.MSG_ERR && logbackLogger.isErrorEnabled()) {
         logbackLogger.error(msg);
      }
      else if (level == Project.MSG_WARN && logbackLogger.isWarnEnabled()) {
         logbackLogger.warn(msg);
      }
      else if (level == Project.MSG_INFO && logbackLogger.isInfoEnabled()) {
         logbackLogger.info(msg);
      }
      else if (level == Project.MSG_VERBOSE && logbackLogger.isDebugEnabled()) {
         logbackLogger.debug(msg);
      }
      else if (level == Project.MSG_DEBUG && logbackLogger.isTraceEnabled()) {
         logbackLogger.trace(msg);
      }
   }

   /**
    * {@inheritDoc}
    */
   public void debug(Object message) {
      log(determineDebugLogLevel(), String.valueOf(message), null);
   }

   /**
    * {@inheritDoc}
    */
   public void debug(Object message, Throwable exception) {
      log(determineDebugLogLevel(), String.valueOf(message), exception);
   }

   /**
    * {@inheritDoc}
    */
   public void error(Object message) {
      log(Project.MSG_ERR, String.valueOf(message), null);
   }

   /**
    * {@inheritDoc}
    */
   public void error(Object message, Throwable exception) {
      log(Project.MSG_ERR, String.valueOf(message), exception);
   }

   /**
    * {@inheritDoc}
    */
   public void fatal(Object message) {
      // Fatal has no Ant counterpart and is logged as MSG_ERR, the same as error.
      log(Project.MSG_ERR, String.valueOf(message), null);
   }

   /**
    * {@inheritDoc}
    */
   public void fatal(Object message, Throwable exception) {
      log(Project.MSG_ERR, String.valueOf(message), exception);
   }

   /**
    * {@inheritDoc}
    */
   public void info(Object message) {
      log(determineInfoLogLevel(), String.valueOf(message), null);
   }

   /**
    * {@inheritDoc}
    */
   public void info(Object message, Throwable exception) {
      log(determineInfoLogLevel(), String.valueOf(message), exception);
   }

   /**
    * When isLogInfoAtWarningLevel is set, info messages become MSG_WARN and so also receive the
    * warning prefix in log.
    */
   private int determineInfoLogLevel() {
      int antLogLevel = Project.MSG_INFO;
      if (loggerConfiguration.isLogInfoAtWarningLevel()) {
         antLogLevel = Project.MSG_WARN;
      }
      return antLogLevel;
   }

   /**
    * Raises debug by one Ant level under the same flag as info: MSG_VERBOSE normally, MSG_INFO
    * when isLogInfoAtWarningLevel is set.
    */
   private int determineDebugLogLevel() {
      int antLogLevel = Project.MSG_VERBOSE;
      if (loggerConfiguration.isLogInfoAtWarningLevel()) {
         antLogLevel = Project.MSG_INFO;
      }
      return antLogLevel;
   }
   
   /**
    * {@inheritDoc}
    */
   public void trace(Object message) {
      // Trace maps to Ant's MSG_DEBUG, the lowest Ant level, and so to SLF4J trace.
      log(Project.MSG_DEBUG, String.valueOf(message), null);
   }

   /**
    * {@inheritDoc}
    */
   public void trace(Object message, Throwable exception) {
      log(Project.MSG_DEBUG, String.valueOf(message), exception);
   }

   /**
    * {@inheritDoc}
    */
   public void warn(Object message) {
      log(Project.MSG_WARN, String.valueOf(message), null);
   }

   /**
    * {@inheritDoc}
    */
   public void warn(Object message, Throwable exception) {
      log(Project.MSG_WARN, String.valueOf(message), exception);
   }

   /**
    * {@inheritDoc}
    */
   public boolean isDebugEnabled() {
      // Every level reports enabled, so callers always build the message; filtering happens later,
      // through the Ant listeners' output level and the SLF4J logger levels.
      return true;
   }

   /**
    * {@inheritDoc}
    */
   public boolean isErrorEnabled() {
      return true;
   }

   /**
    * {@inheritDoc}
    */
   public boolean isFatalEnabled() {
      return true;
   }

   /**
    * {@inheritDoc}
    */
   public boolean isInfoEnabled() {
      return true;
   }

   /**
    * {@inheritDoc}
    */
   public boolean isTraceEnabled() {
      return true;
   }

   /**
    * {@inheritDoc}
    */
   public boolean isWarnEnabled() {
      return true;
   }
}
