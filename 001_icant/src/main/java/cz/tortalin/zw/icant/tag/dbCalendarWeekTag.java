/*
 * Renders a one-row HTML table of seven consecutive days as a JSP custom tag, with arrow links to
 * the previous and next week. The first day is today shifted by whole weeks. doEndTag reads the
 * week and day request parameters and opens a connection from the jdbc/CustomersDB data source.
 * For each day it runs queries keyed by the scoped SecurityFunction's user to choose a CSS class
 * and a click link that keeps the current week offset. getWeekDayName labels the header columns
 * from the starting weekday, and the finally block closes the database resources.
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
import java.util.Calendar;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;
import javax.sql.DataSource;

public class dbCalendarWeekTag extends TagSupport {

    int action = 0;

    private String column = null;

    /**
     * Lets the tag body be written first; the table itself is produced in doEndTag.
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
            init_con = new InitialContext();
            cntx = (Context) init_con.lookup("java:comp/env");
            ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
            con = ds.getConnection();
            stm = con.createStatement();


            JspWriter out = pageContext.getOut();

            HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
            SecurityFunction sf = (SecurityFunction) ScopeUtils.getScopedObject("securityFunction");

            // The context path for the arrow images comes from the current FacesContext, so the
            // tag must run inside a JSF request; getCurrentInstance returns null outside one.
            FacesContext fc = FacesContext.getCurrentInstance();
            ExternalContext ec = fc.getExternalContext();
            String path = ec.getRequestContextPath();



            String sweek = req.getParameter("week");
            String sday = req.getParameter("day");

            Calendar c = Calendar.getInstance();
            Calendar cal = Calendar.getInstance();

            // dose se TAG sam vola pri dalsim vstupu na stranku ('s parametrem!!) nebo je to volano s jiz nastavenym parametrem,
            // takze vybira jen odpovidaji tyden

            int week = 0;
            // A missing week parameter means offset 0; a non-numeric value throws
            // NumberFormatException, which none of the catch blocks handle, so it leaves doEndTag.
            if (sweek != null) {
                week = Integer.parseInt(sweek);
            }

            // The table starts on today's weekday, not on a fixed weekday: week 2 starts 14 days
            // after today and week -1 starts seven days before.
            cal.add(Calendar.DATE, week * 7);


            out.print("<table cellpadding=\"2\" cellspacing=\"2\" border=\"2\" width=\"100%\">");
            out.print("<tr>");
            // The arrows link to week-1 and week+1 with no day parameter, so the selection
            // highlight is dropped when paging.
            out.print("<td align=\"center\" width=\"1%\" nowrap rowspan=\"2\"><a href=\"week.jsp?week=" + (week - 1) + "\"><img src=\"" + path + "/img/l-arrow.png\" alt=\"<<\" title=\"Posunout na předchozí týden\" border=\"0\"/></a></td>");
            // Headers are labelled from the start day's DAY_OF_WEEK plus 0 to 6; getWeekDayName
            // wraps these with modulo 7.
            out.print("<td align=\"center\" width=\"13%\" nowrap class=\"KalZahlavi\">" + getWeekDayName(cal.get(cal.DAY_OF_WEEK)) + "</td>");
            out.print("<td align=\"center\" width=\"13%\" nowrap class=\"KalZahlavi\">" + getWeekDayName(cal.get(cal.DAY_OF_WEEK) + 1) + "</td>");
            out.print("<td align=\"center\" width=\"13%\" nowrap class=\"KalZahlavi\">" + getWeekDayName(cal.get(cal.DAY_OF_WEEK) + 2) + "</td>");
            out.print("<td align=\"center\" width=\"13%\" nowrap class=\"KalZahlavi\">" + getWeekDayName(cal.get(cal.DAY_OF_WEEK) + 3) + "</td>");
            out.print("<td align=\"center\" width=\"12%\" nowrap class=\"KalZahlavi\">" + getWeekDayName(cal.get(cal.DAY_OF_WEEK) + 4) + "</td>");
            out.print("<td align=\"center\" width=\"12%\" nowrap class=\"KalZahlavi\">" + getWeekDayName(cal.get(cal.DAY_OF_WEEK) + 5) + "</td>");
            out.print("<td align=\"center\" width=\"12%\" nowrap class=\"KalZahlavi\">" + getWeekDayName(cal.get(cal.DAY_OF_WEEK) + 6) + "</td>");
            out.print("<td align=\"center\" width=\"1%\" nowrap rowspan=\"2\"><a href=\"week.jsp?week=" + (week + 1) + "\"><img src=\"" + path + "/img/r-arrow.png\" alt=\">>\"  title=\"Posunout na následující týden\" border=\"0\"/></a></td>");
            out.print("</tr>");
            
            String todayColor = null;
            String calendarPage = "";
            String documentLocation = "";
            
            out.print("<tr>");
            // One column per day; cal moves forward one day at the end of each pass, even when no
            // cell is printed.
            for (int d = 0; d < 7; d++) {

                // If isDate returns false for the month/day/year triple, no cell is printed and
                // the row has fewer than seven cells.
                if (DateFunction.isDate(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE), cal.get(Calendar.YEAR))) {

                    // displaying date
                    if (((cal.get(cal.DATE) == c.get(cal.DATE)) && (c.get(cal.MONTH) == cal.get(cal.MONTH)) && (c.get(cal.YEAR) == cal.get(cal.YEAR)))) {
                        // Starting class: KalDnes for today and KalDatum otherwise; the steps
                        // below may replace it.
                        todayColor = "KalDnes";
                    } else {
                        todayColor = "KalDatum";
                    }

                    String sql = "SELECT COUNT(*) as pocetJidel FROM jidlo WHERE schvaleno = 1 AND id_misto = "+sf.getUser().getVydejna()+" AND datum='" + DateFunction.toDate(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE), cal.get(Calendar.YEAR)) + "'";
                    // COUNT(*) without grouping always returns one row, so the check under
                    // rs.next() runs for every printed day.
                    rs = stm.executeQuery(sql);
                    // The link carries the parsed week, so a page opened without the week
                    // parameter links to week=0 rather than week=null.
                    calendarPage = "week.jsp?week=" + week + "&day=" + DateFunction.toDate(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE), cal.get(Calendar.YEAR));
                    documentLocation = "onClick=\"document.location='" + calendarPage + "'\"";

                    if (rs.next()) {
                        // With no approved jidlo rows for the date, the link is cleared and the
                        // cell cannot be clicked; otherwise any row in tobjednavky for the user
                        // gives Kal6, and none gives Kal1.
                        if (rs.getInt("pocetJidel")>0) {

                            sql = "SELECT * FROM tobjednavky WHERE datum='" + DateFunction.toDate(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE), cal.get(Calendar.YEAR)) + "' AND kusu > 0 AND tobjednavky.Platne >= 0 AND Stravnik_Id = "+sf.getUser().getId()+"";
                            ResultSet rs1 = stm.executeQuery(sql);
                            if (rs1.next()) {
                                todayColor = "Kal6";
                            } else {
                                todayColor = "Kal1";
                            }

                        } else {
                            calendarPage = "";
                            documentLocation = "";
                        }
                    }

                    // compare selected date
                    if ((cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE)).equals(sday)) {
                        todayColor = "Kal5";
                    }

                    // compare current date
                    if ((cal.get(cal.DATE) == c.get(cal.DATE)) && (c.get(cal.MONTH) == cal.get(cal.MONTH)) && (c.get(cal.YEAR) == cal.get(cal.YEAR))) {
                        todayColor = "KalDnes";
                    }
                    // Closed for each day because the next day's query assigns a new rs.
                    rs.close();

                    // The cell shows the date as day, month and year, each followed by a dot.
                    out.print("<td  style=\"height:50px\" class=\"" + todayColor + "\" align=\"center\" valign=\"middle\" " + documentLocation + ">" +
                            "<div class=\""+todayColor+"\">" + cal.get(Calendar.DATE)+". "+ (cal.get(Calendar.MONTH) + 1)+". "+cal.get(Calendar.YEAR)+ "</div>"+"</td>");

                }

                cal.add(Calendar.DATE, 1);
            } // end for


            out.print("</tr>");
            out.print("</table>");

            // EVAL_PAGE lets the rest of the page render after the tag.
            return Tag.EVAL_PAGE;
        } catch (IOException ex) {
            throw new JspTagException("Error: neni mozne zapsat kalendar do JSP");
        } catch (SQLException e) {
            throw new JspTagException("Error: neni mozne pracovat s databazi" + e);

        } catch (NamingException ex) {
            throw new JspTagException("Error: neni mozne vyuzivat autentizaci uzivatelu" + ex);
        } finally {
            // Cleanup runs on success and on error; each close failure is ignored so the remaining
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
     * The caller passes DAY_OF_WEEK (Sunday 1 through Saturday 7) plus 0 to 6, so inputs run from
     * 1 to 13. Modulo 7 folds them so that each value lands on the name for the matching Calendar
     * weekday, with 0 taking Saturday's place. Example: Friday is 6, and 6 + 1 = 7 becomes 0,
     * which returns "Sobota".
     */
    private String getWeekDayName(int weekDay) {

        weekDay = weekDay % 7;

        switch (weekDay) {
            case 0:
                return "Sobota";
            case 1:
                return "Neděle";
            case 2:
                return "Pondělí";
            case 3:
                return "Úterý";
            case 4:
                return "Středa";
            case 5:
                return "Čtvrtek";
            case 6:
                return "Pátek";
            case 7:
                return "Sobota";
            default:
                return "Neznámý: " + weekDay;

        }

    }

    /**
     * Get the value of column
     *
     * @return the value of column
     */
    public String getColumn() {
        return column;
    }

    /**
     * Set the value of column
     *
     * @param column new value of column
     */
    public void setColumn(String column) {
        this.column = column;
    }
}
