package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Locale;
import java.util.function.Supplier;

import javax.swing.Timer;

/**
 * Carries on a conversation once a usage limit resets.
 *
 * <p>An automatic "continue" is an ordinary send fired at a known time: the reset instant plus
 * {@link #MARGIN}. A timer checks every {@link #CHECK_MS} milliseconds whether that time has come.
 *
 * <p>Two things keep it from running away:
 * <ul>
 *   <li><b>{@link #MOST_IN_A_ROW unattended sends} per chain</b>, counted until {@link #succeeded}
 *       clears the run;</li>
 *   <li><b>no scheduling for a reset already past</b> by more than the margin.</li>
 * </ul>
 */
final class AutoContinue
{

  /** After the reset, not at it. */
  static final Duration MARGIN = Duration.ofMinutes(1);

  /** Unattended sends one chain may make before a human looks. */
  static final int MOST_IN_A_ROW = 3;

  /** How often the timer checks whether the send is due. */
  private static final int CHECK_MS = 15_000;

  private final Runnable onDue;
  private final Supplier<Instant> clock;
  private final Timer timer;

  private Instant due;
  private int inARow;

  /**
   * @param onDue  run from the timer when the due time arrives; the schedule is disarmed first, so it
   *               runs once per {@link #schedule}
   * @param clock  the notion of now, injectable so the logic does not read the platform clock
   */
  AutoContinue(Runnable onDue, Supplier<Instant> clock)
  {
    this.onDue = onDue;
    this.clock = clock;
    this.timer = new Timer(CHECK_MS, _ -> check());
  }

  /**
   * Arms for {@code resetsAt} plus {@link #MARGIN} -- or declines, returning {@code null}.
   *
   * <p>Declines when the chain is already at {@link #MOST_IN_A_ROW}, and when {@code resetsAt} is not
   * later than the margin before now: a past reset must not arm an immediate send.
   *
   * @return the instant the send will fire, or {@code null} when it was declined
   */
  Instant schedule(Instant resetsAt)
  {
    cancel();
    if (inARow >= MOST_IN_A_ROW)
    {
      return null;
    }
    if (!resetsAt.isAfter(clock.get().minus(MARGIN)))
    {
      return null;
    }
    this.due = resetsAt.plus(MARGIN);
    timer.start();
    return due;
  }

  /** Disarms without charging the chain. */
  void cancel()
  {
    this.due = null;
    timer.stop();
  }

  /** Clears the run of unattended sends once a turn has gone through. */
  void succeeded()
  {
    this.inARow = 0;
  }

  boolean isScheduled()
  {
    return due != null;
  }

  /** The instant the next send will fire, or {@code null} when disarmed. */
  Instant due()
  {
    return due;
  }

  /**
   * The timer's tick: fires if it is due, and disarms <b>before</b> firing, so the timer stops and the
   * send is made only once.
   */
  void check()
  {
    if (due == null || clock.get().isBefore(due))
    {
      return;
    }
    cancel();
    inARow++;
    onDue.run();
  }

  /**
   * How to say when the conversation will continue.
   *
   * @return the time alone when {@code at} falls on today, otherwise the day and the time
   */
  static String when(Instant at, Instant now, ZoneId zone)
  {
    return at.atZone(zone).toLocalDate().equals(now.atZone(zone).toLocalDate())
        ? Stamps.time(at, zone)
        : Stamps.dayAndTime(at, zone, Locale.getDefault());
  }
}
