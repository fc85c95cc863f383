/*
 * Renders an HTML calendar table for the current month and the following one as a JSP custom tag,
 * with one cell per day. All the work happens in doEndTag. It gets a JDBC connection from the
 * container's jdbc/CustomersDB data source and moves a Calendar from the first of each month
 * through six week rows. For each day that DateFunction.isDate accepts, it runs count queries
 * keyed by the scoped SecurityFunction's user to choose a CSS class and an optional click link.
 * getMonthName supplies each month's caption row, and the finally block closes the database
 * resources whether rendering succeeds or fails.
 */
package cz.tortalin.zw.icant.tag;

import cz.tortalin.zw.icant.functions.SecurityFunction;
import cz.tortalin.zw.icant.util.ScopeUtils;
import cz.zware.galrirex.utility.DateFunction;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;
import javax.sql.DataSource;

/**
 * Keeps render state in instance fields; currMonth and currYear are overwritten from the clock at
 * the start of each doEndTag and advanced as months are drawn, so their values do not carry over
 * between renders.
 */
public class dbCalendarMonthTag extends TagSupport {

    int action = 0;
    int currYear = 0;
    int currMonth = 0;
    int currDay = 0;
    /**
     * Used as the width attribute of every cell and as the height of the day cells, so changing it
     * resizes the whole grid.
     */
    String boxSize = "50";

    /**
     * Lets the tag body be written first; the calendar itself is emitted later in doEndTag.
     */
    public int doStartTag() throws JspTagException {
        return Tag.EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspTagException {

        Context init_con = null;
        Context cntx = null;
        DataSource ds = null;
        Connection con = null;
        Statement stm = null;
        ResultSet rs = null;


        try {
            // Each render looks up the data source through JNDI and opens its own connection; one
            // Statement is then reused for every query of both months.
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();
            stm = con.createStatement();

            JspWriter out = pageContext.getOut();


            // c stays at the current instant and is used only to recognise today; cal is the
            // cursor set to the first of each displayed month.
            Calendar c = Calendar.getInstance();
            Calendar cal = Calendar.getInstance();

            currMonth = c.get(c.MONTH);
            currYear = c.get(c.YEAR);
            currDay = c.get(c.DATE);



            // Only the first of the month matters here: its DAY_OF_WEEK decides how many blank
            // cells come before day 1.
            cal.set(currYear, currMonth, 1);

            out.print("<table cellpadding=\"2\" cellspacing=\"2\" border=\"1\" class=\"KalTable\">");
            out.print("<tr>");
            // Header columns start with Monday and end with Sunday, which the starting value of
            // count below depends on.
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">" + "Po" + "</td>" );
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">" + "Út" + "</td>" );
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">" + "St" + "</td>");
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">" + "Čt" + "</td>");
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">" + "Pá" + "</td>" );
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">" + "So" + "</td>" );
            out.print("<td width=\"" + boxSize + "\" align=\"center\" nowrap class=\"KalZahlavi\">" + "Ne" + "</td>" );
            out.print("</tr>");

            // count moves along the columns as a Calendar DAY_OF_WEEK value (Sunday 1, Monday 2 …
            // Saturday 7); dispDay is the next day number to print; numberOfMonhtDisplaying is 1
            // while drawing the first month and 2 for the second.
            int count = 2;
            int dispDay = 1;
            int numberOfMonhtDisplaying = 1;
            String todayColor = null ;
            String calendarPage = "";
            String documentLocation = "";

            HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
            SecurityFunction sf = (SecurityFunction) ScopeUtils.getScopedObject("securityFunction");
            // The selected date comes from the day request parameter, or from the user
            // controller's initial value when it is absent; it is later parsed as yyyy-MM-dd.
            String sday = req.getParameter("day");
            if (sday == null) {
                sday = sf.getUserController().getInitialDateIncrement();
            }


            // jsou zobrazeny dva mesice, proto se numbersFor cyklus provede dvakrat

            for (int v = 1; v < 3; v++){
                // A count of 2 matches Monday in the first column. Example: a month starting on
                // Wednesday (4) gets blanks while count is 2 and 3, so day 1 lands in the third
                // column. Sunday is 1, below any Monday-based start, so count starts at -5 and six
                // blanks (-5 through 0) put day 1 in the seventh column.
                if (cal.get(cal.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    count = -5;
                } else {
                    count = 2;
                }

                out.print("<tr><td colspan=\"7\" nowrap class=\"KalZahlavi\">" +  getMonthName(cal.get(cal.MONTH))  + "</td></tr>");

                // Always six rows, enough for a month that starts late in the week.
                for (int w = 1; w < 7 ; w++) {
                    out.print("<tr>");


                    for (int d = 1; d < 8; d++) {

                        // Blanks appear only before day 1; once day 1 is printed, count is above
                        // the first's DAY_OF_WEEK and stays above it because every printed day
                        // increments it.
                        if (count < cal.get(cal.DAY_OF_WEEK)) {
                            out.print("<td width=\"" + boxSize + "\" height=\"" + boxSize + "\" valign=\"top\" align=\"center\" class=\"KalTable\">&nbsp;</td>");
                            count++;
                        } else {
                            // currMonth and currYear follow cal through the rollover below, so the
                            // check applies to the month being drawn. When isDate returns false, a
                            // blank cell is printed only in rows 1 to 5; in row 6 the cell is left
                            // out.
                            if (DateFunction.isDate(currMonth+1, dispDay, currYear)) {
                                // get current date
                                if (((dispDay == c.get(cal.DATE)) && (c.get(cal.MONTH) == cal.get(cal.MONTH)) && (c.get(cal.YEAR) == cal.get(cal.YEAR)) && (numberOfMonhtDisplaying == 1))) {
                                    // Starting class: KalDnes for today while drawing the first
                                    // month, KalDatum otherwise; the steps below may replace it.
                                    todayColor = "KalDnes";
                                } else {
                                    todayColor = "KalDatum";
                                }


                                // Counts approved jidlo rows for this date and the user's
                                // getVydejna value; COUNT(*) without grouping always returns one
                                // row, so the block under rs.next() runs for each day.
                                String sql = "SELECT COUNT(*) as pocetJidel FROM jidlo WHERE schvaleno = 1 AND id_misto = "+sf.getUser().getVydejna()+" AND datum='" + DateFunction.toDate(currMonth + 1, dispDay, currYear) + "'";
                                rs = stm.executeQuery(sql);
                                
                                if (rs.next()) {
                                   // A positive count sets Kal1 and makes the cell clickable,
                                   // linking to main.jsp with the day as parameter; a zero count
                                   // clears the link so the previous day's link is not reused.
                                   if (rs.getInt("pocetJidel")>0) {
                                        todayColor = "Kal1";
                                        calendarPage = "main.jsp?day=" + DateFunction.toDate(currMonth + 1, dispDay, currYear);
                                        documentLocation = "onClick=\"document.location='" + calendarPage + "'\"";
                                        
                                        // Only days with a positive first count are checked
                                        // against tobjednavky for the user's id; a positive count
                                        // there raises the class to Kal6.
                                        sql = "SELECT count(*) as pocetObjednavek FROM tobjednavky WHERE datum='" + DateFunction.toDate(currMonth + 1, dispDay, currYear) +"' AND kusu > 0 AND tobjednavky.Platne >= 0 AND Stravnik_Id = "+sf.getUser().getId()+"";
                                        ResultSet rs1 = stm.executeQuery(sql);
                                        if (rs1.next()) {
                                           if (rs1.getInt("pocetObjednavek")>0) {
                                                todayColor = "Kal6";
                                            } 
                                        } else {
                                            todayColor = "Kal1";
                                        }
                                    } else {
                                        calendarPage = "";
                                        documentLocation = "";
                                    }


                                    // get selected
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

                                    // Precedence follows the order of these steps: Kal1 or Kal6
                                    // first, then Kal5 for the selected day, then KalDnes for
                                    // today, so today wins over the selection.
                                    try {
                                        // convert to object
                                        Date dateStr = formatter.parse(currYear + "-" + (currMonth + 1) + "-" + dispDay);
                                        // sday is parsed again for every day cell; if either
                                        // string fails to parse, the error is logged and that cell
                                        // keeps its class from the query step.
                                        Date dateParam = formatter.parse(sday);
                                        // compare
                                        if (dateStr.equals(dateParam)) {
                                            todayColor = "Kal5";
                                        }
                                    } catch (ParseException ex) {
                                        Logger.getLogger(dbCalendarMonthTag.class.getName()).log(Level.SEVERE, null, ex);
                                    }

                                    // get current date if selected and current not
                                    if (((dispDay == c.get(cal.DATE)) && (c.get(cal.MONTH) == cal.get(cal.MONTH)) && (c.get(cal.YEAR) == cal.get(cal.YEAR)) && (numberOfMonhtDisplaying == 1))) {
                                        todayColor = "KalDnes";
                                    }


                                }
                                // Closed for each day because the next day's query assigns a new
                                // rs.
                                rs.close();
                                // put day
                                out.print("<td class=\"KalTable "+todayColor+"\" width=\"" + boxSize + "\" align=\"center\" height=\"" + boxSize + "\" valign=\"middle\" " + documentLocation + "><div class=\""+todayColor+"\">" + dispDay + "</div></td>");
                                // increase count and dispDay
                                count++;
                                // Incrementing count keeps it above the first's weekday for the
                                // rest of the month.
                                dispDay++;

                            }  else {
                                 if (w < 6){
                                    out.print("<td width=\"" + boxSize + "\" height=\"" + boxSize + "\" valign=\"top\" align=\"center\" class=\"KalTable\">&nbsp;</td>");
                                } // end if w< 6
                            }
                            // end current month
                        }
                        // end count or not

                    }
                    out.print("</tr>");
                }
                // Moves to the next month: month 11 rolls to 0 with the year increased by one, and
                // any other month increases by one. cal is reset to the new first so the next pass
                // recomputes the leading blanks.
                dispDay = 1;
                if (currMonth < Calendar.DECEMBER) {
                    currMonth++;
                } else {
                    currMonth = 0;
                    currYear++;
                }

                cal.set(currYear, currMonth, 1);
                count = 2;
                // With the value 2, today is no longer highlighted in the second month.
                numberOfMonhtDisplaying = 2;

            }
            out.print("</table>");

            // EVAL_PAGE continues with the rest of the page after the tag.
            return Tag.EVAL_PAGE;
        } catch (IOException ex) {
            // Each failure type is rethrown as JspTagException; the IOException message leaves out
            // the cause.
            throw new JspTagException("Error: neni mozne zapsat kalendar do JSP");
        } catch (SQLException e) {
            throw new JspTagException("Error: neni mozne pracovat s databazi" + e);

        } catch (NamingException ex) {
            throw new JspTagException("Error: neni mozne vyuzivat autentizaci uzivatelu" + ex);
        } finally {
            // Cleanup runs on success and on error; close failures are ignored so the later
            // resources are still closed.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            if (stm != null) {
                try {
                    stm.close();
                } catch (SQLException ignore) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ignore) {
                }
            }
            if (cntx != null) {
                try {
                    cntx.close();
                } catch (Exception ignore) {
                }
            }

        }


    }

    /**
     * Maps Calendar's zero-based month index to the caption text; values outside 0–11 return the
     * default text.
     */
    private String getMonthName(int month){
        switch(month) {
            case 0:
                return "Leden";
            case 1:
                return "Únor";
            case 2:
                return "Březen";
            case 3:
                return "Duben";
            case 4:
                return "Květen";
            case 5:
                return "Červen";
            case 6:
                return "Červenec";
            case 7:
                return "Srpen";
            case 8:
                return "Září";
            case 9:
                return "Říjen";
            case 10:
                return "Listopad";
            case 11:
                return "Prosinec";
            default:
                return "Neznámý";

        }
    }



}
