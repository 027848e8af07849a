/*
 * Registers every TIMED trigger in the engine's model as a Quartz cron job in a private in-memory
 * scheduler with two worker threads. Each firing calls fireTrigger with no resource, so the
 * targets come from the pipeline itself. The engine and trigger id travel in each job's data map
 * because Quartz creates FireTriggerJob instances on its own. stop waits for running jobs and
 * clears the field, so a later start builds a fresh scheduler.
 */
package com.cyteto.via.engine;

import com.cyteto.via.model.ViaTrigger;

import java.text.ParseException;
import java.util.Properties;
import java.util.regex.Pattern;

import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Fires timed via triggers on their Quartz cron schedule.
 */
public class ViaScheduler {

	private static final String ENGINE_KEY = "engine";
	private static final String TRIGGER_ID_KEY = "triggerId";
	// A day-of-week number, but not a step after "/".
	private static final Pattern DAY_NUMBER = Pattern.compile( "(?<![/\\d])\\d+" );

	private final ViaEngine engine;
	private Scheduler scheduler;


	public ViaScheduler( ViaEngine engine ) {
		this.engine = engine;
	}


	public void start() throws SchedulerException {
		// A live scheduler makes start a no-op, so repeated calls never register jobs twice.
		if ( scheduler != null && !scheduler.isShutdown() ) {
			return;
		}
		Properties props = new Properties();
		props.setProperty( "org.quartz.scheduler.instanceName", "ViaScheduler" );
		props.setProperty( "org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool" );
		props.setProperty( "org.quartz.threadPool.threadCount", "2" );
		props.setProperty( "org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore" );
		props.setProperty( "org.quartz.scheduler.skipUpdateCheck", "true" );
		scheduler = new StdSchedulerFactory( props ).getScheduler();

		for ( ViaTrigger trigger : engine.getModel().getTriggers() ) {
			if ( trigger.kind != ViaTrigger.Kind.TIMED ) {
				continue;
			}
			try {
				schedule( trigger );
			}
			catch ( SchedulerException e ) {
				// A refused trigger shuts the unstarted scheduler down, so its threads keep no
				// process alive and a later start builds a fresh one.
				stop();
				throw e;
			}
		}
		// All jobs are registered before the scheduler starts, so none can fire while the set is
		// only partly built.
		scheduler.start();
	}


	public void stop() throws SchedulerException {
		if ( scheduler != null ) {
			scheduler.shutdown( true );
			scheduler = null;
		}
	}


	private void schedule( ViaTrigger trigger ) throws SchedulerException {
		JobDataMap data = new JobDataMap();
		data.put( ENGINE_KEY, engine );
		data.put( TRIGGER_ID_KEY, trigger.id );

		// The job and the cron trigger are both named by the trigger id within the group "via", so
		// trigger ids must be unique for scheduleJob to succeed.
		JobDetail job = new JobDetail( trigger.id, "via", FireTriggerJob.class );
		job.setJobDataMap( data );

		CronTrigger quartzTrigger;
		try {
			quartzTrigger = new CronTrigger( trigger.id, "via", toQuartzCron( trigger.cron ) );
		}
		catch ( ParseException e ) {
			throw new SchedulerException(
					"Invalid cron expression '" + trigger.cron + "' in trigger '"
							+ trigger.id + "': " + e.getMessage(), e );
		}
		scheduler.scheduleJob( job, quartzTrigger );
	}


	/**
	 * Quartz cron starts with a seconds field, needs "?" in one of its two day fields and counts the
	 * day of the week from 1 = Sunday; a standard 5-field expression is turned into that form.
	 */
	static String toQuartzCron( String cron ) {
		// For example, "30 2 * * 1" has five fields and becomes "0 30 2 ? * 2", and "0 6 * * *"
		// becomes "0 0 6 * * ?". Six- or seven-field expressions are passed through, trimmed.
		String[] parts = cron.trim().split( "\\s+" );
		if ( parts.length == 5 ) {
			if ( parts[ 4 ].equals( "*" ) ) {
				parts[ 4 ] = "?";
			}
			else {
				if ( parts[ 2 ].equals( "*" ) ) {
					parts[ 2 ] = "?";
				}
				// Each day number d becomes d % 7 + 1; names such as MON pass as they are.
				parts[ 4 ] = DAY_NUMBER.matcher( parts[ 4 ] ).replaceAll(
						m -> String.valueOf( Integer.parseInt( m.group() ) % 7 + 1 ) );
			}
			return "0 " + String.join( " ", parts );
		}
		return cron.trim();
	}


	public static class FireTriggerJob implements Job {

		@Override
		public void execute( JobExecutionContext context ) throws JobExecutionException {
			JobDataMap data = context.getJobDetail().getJobDataMap();
			ViaEngine engine = (ViaEngine)data.get( ENGINE_KEY );
			String triggerId = (String)data.get( TRIGGER_ID_KEY );
			try {
				// A null resource makes the engine derive targets from bound states or the fixed
				// resource.
				engine.fireTrigger( triggerId, null );
			}
			catch ( Exception e ) {
				// Report the failure to Quartz without refiring the job immediately.
				throw new JobExecutionException( "Trigger '" + triggerId + "' failed: " + e.getMessage(), e, false );
			}
		}

	}

}
