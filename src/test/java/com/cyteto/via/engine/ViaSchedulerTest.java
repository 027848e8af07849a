package com.cyteto.via.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.via.io.ViaIO;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.quartz.CronExpression;
import org.quartz.SchedulerException;

class ViaSchedulerTest {

	/** Friday, 2026-12-18, 10:00 UTC. */
	private static final Date FROM = Date.from( Instant.parse( "2026-12-18T10:00:00Z" ) );


	/** When Quartz next fires a standard cron expression after FROM, in UTC. */
	private static String next( String cron ) throws Exception {
		CronExpression expression = new CronExpression( ViaScheduler.toQuartzCron( cron ) );
		expression.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		return expression.getNextValidTimeAfter( FROM ).toInstant().toString();
	}


	/** The scheduler reads only the engine's model, so nothing else is wired. */
	private static ViaScheduler on( String via ) {
		return new ViaScheduler( new ViaEngine( ViaIO.load( new StringReader( via ) ), null, null, null, null, null, null, null, null ) );
	}


	@Test
	void turnsStandardCronIntoQuartzTimes() throws Exception {
		assertEquals( "2026-12-19T06:00:00Z", next( "0 6 * * *" ) );
		assertEquals( "2026-12-21T02:30:00Z", next( "30 2 * * 1" ) );
		// weekdays only: from a Friday morning the next one is Monday's
		assertEquals( "2026-12-21T06:00:00Z", next( "0 6 * * 1-5" ) );
		assertEquals( "2026-12-20T08:15:00Z", next( "15 8 * * 0" ) );
		assertEquals( "2026-12-20T08:15:00Z", next( "15 8 * * 7" ) );
		assertEquals( "2027-01-01T00:00:00Z", next( "0 0 1 * *" ) );
		assertEquals( "0 */5 * * * ?", ViaScheduler.toQuartzCron( " 0 */5 * * * ? " ) );
	}


	@Test
	void startsOnTheShippedExampleAndShutsDownARefusedStart() throws Exception {
		String example = Files.readString( Path.of( "examples/orders.via" ) );
		ViaScheduler shipped = on( example );
		shipped.start();
		shipped.stop();

		ViaScheduler refused = on( example.replace( "cron: 0 6 * * *", "cron: 0 6 1 * 1" ) );
		SchedulerException e = assertThrows( SchedulerException.class, refused::start );
		assertTrue( e.getMessage().startsWith( "Invalid cron expression '0 6 1 * 1' in trigger 'nightly-report'" ), e.getMessage() );
		// nothing of the refused start is left, so a second start tries again
		assertThrows( SchedulerException.class, refused::start );
	}

}
