/*
 * Renders the current month as a home-screen widget from values kept in the "zykla_widget"
 * preferences: language, colour style, ink for marked days, a JSON map of marked dates and a
 * status line. refresh builds the month as one spannable text grid of three-character cells and
 * colours the marked days with spans. It then sends a single RemoteViews to every placed instance
 * of this provider. refresh is static and reads only the preferences, so code that writes them can
 * call it afterwards to redraw; onUpdate only delegates to it.
 */
package com.synozo.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.RemoteViews;

import org.json.JSONException;
import org.json.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;

/** Homescreen-Kalender mit den Werten, die ZyklaPlugin.updateWidget ablegt. */
public class CalendarWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager awm, int[] ids) {
        // The given ids are not used; refresh looks up all placed instances itself.
        refresh(ctx);
    }

    /** Zeichnet alle platzierten Widgets mit den gespeicherten Werten neu. */
    public static void refresh(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("zykla_widget", Context.MODE_PRIVATE);
        Locale locale = new Locale(p.getString("lang", "de"));
        String style = p.getString("style", "auto");
        // With "auto" the system night mode decides; any style other than "auto" or "dark" gives
        // the light look.
        boolean dark = style.equals("auto") ? (ctx.getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES : style.equals("dark");
        int text = dark ? Color.WHITE : Color.BLACK;
        // Text colour on marked days, independent of the theme: only "dark" gives black, every
        // other value gives white.
        int ink = "dark".equals(p.getString("ink", "light")) ? Color.BLACK : Color.WHITE;

        // Wochen beginnen am Montag; jede Zelle ist drei Zeichen breit.
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        SpannableStringBuilder days = new SpannableStringBuilder();
        for (int i = 1; i <= 7; i++) {
            // Each header cell is a space plus the first two characters of the short name, e.g.
            // English "Mon" becomes " Mo"; a short name under two characters would throw.
            days.append(' ').append(DayOfWeek.of(i).getDisplayName(TextStyle.SHORT, locale), 0, 2);
        }
        days.append('\n');
        // Blank cells before day 1: getValue runs from Monday 1 to Sunday 7, so a month starting
        // on Thursday (4) gets three empty cells.
        for (int i = 1; i < first.getDayOfWeek().getValue(); i++) days.append("   ");
        JSONObject marks;
        try {
            // Keys are dates in LocalDate.toString form (yyyy-MM-dd), values are colour strings.
            marks = new JSONObject(p.getString("days", "{}"));
        } catch (JSONException e) {
            marks = new JSONObject(); // Ungültige Tage: Monat ohne Markierungen.
        }
        for (LocalDate d = first; d.getMonth() == first.getMonth(); d = d.plusDays(1)) {
            // Day 1 continues the padded first row, so only later Mondays start a new line.
            if (d.getDayOfMonth() > 1 && d.getDayOfWeek() == DayOfWeek.MONDAY) days.append('\n');
            // Skips the first padding space of the cell: day 1 is "  1" and its span covers " 1",
            // while day 15 is " 15" and its span covers "15".
            int start = days.length() + 1;
            days.append(String.format(Locale.ROOT, "%3d", d.getDayOfMonth()));
            String colour = marks.optString(d.toString(), null);
            if (colour == null) continue;
            // parseColor takes forms such as "#ff0000"; a string it cannot read throws out of
            // refresh, since nothing here catches it.
            for (Object span : new Object[] {new BackgroundColorSpan(Color.parseColor(colour)),
                    new ForegroundColorSpan(ink)}) {
                // Exclusive bounds keep the cells appended later from growing into this span.
                days.setSpan(span, start, days.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_calendar);
        views.setInt(R.id.widget_root, "setBackgroundColor", dark ? 0xFF202124 : Color.WHITE);
        // LLLL is the standalone month name in the "lang" locale, followed by the year.
        String month = DateTimeFormatter.ofPattern("LLLL yyyy", locale).format(first);
        views.setTextViewText(R.id.widget_month, month);
        views.setTextViewText(R.id.widget_days, days);
        views.setTextViewText(R.id.widget_status, p.getString("status", ""));
        for (int id : new int[] {R.id.widget_month, R.id.widget_days, R.id.widget_status}) {
            views.setTextColor(id, text);
        }
        AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
        // Every placed instance gets the same views; with none placed the id array is empty.
        awm.updateAppWidget(awm.getAppWidgetIds(new ComponentName(ctx, CalendarWidget.class)), views);
    }
}
