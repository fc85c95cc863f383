/*
 * Logs diner 1 in on a fresh fixture, installs the test FacesContext holding that session, and
 * orders course 10 on the fixture day before each test. The tests check the login result. They
 * also render the month and week calendar tags into mock JSP pages and look for the links and cell
 * classes each tag should write.
 */
package cz.tortalin.zw.icant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

import cz.tortalin.zw.icant.functions.SecurityFunction;
import cz.tortalin.zw.icant.tag.dbCalendarMonthTag;
import cz.tortalin.zw.icant.tag.dbCalendarWeekTag;
import cz.zware.galrirex.utility.DateFunction;

/**
 * The diner's login, and both calendar tags rendered for a logged-in diner with an order on DAY.
 */
public class SessionAndTagsTest {

    private IcantDatabase db;
    private SecurityFunction sf;
    private IcantDatabase.Faces faces;
    private String link;

    @Before
    public void setUp() throws Exception {
        db = new IcantDatabase();
        sf = db.login("novak", "heslo");
        // Must exist before any rendering: it puts the session under securityFunction, which is
        // where ScopeUtils.getScopedObject looks.
        faces = new IcantDatabase.Faces(sf);
        // The result is not checked; the tag tests rely on this order existing.
        sf.getUserController().makeOrder(db.day, "10");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 4);
        // The day's date in the unpadded form of DateFunction.toDate; Calendar.MONTH is
        // zero-based, hence the + 1.
        link = DateFunction.toDate(c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), c.get(Calendar.YEAR));
    }

    @After
    public void tearDown() {
        // Drops the current FacesContext so it does not leak into the next test.
        faces.release();
    }

    private String render(TagSupport tag, String... params) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // Parameters come as name and value pairs; an odd count throws.
        for (int i = 0; i < params.length; i += 2) {
            request.setParameter(params[i], params[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        response.setCharacterEncoding("UTF-8");
        MockPageContext page = new MockPageContext(new MockServletContext(), request, response);
        tag.setPageContext(page);
        assertEquals(Tag.EVAL_BODY_INCLUDE, tag.doStartTag());
        assertEquals(Tag.EVAL_PAGE, tag.doEndTag());
        // Flushes the page writer so everything the tag wrote reaches the response.
        page.getOut().flush();
        return response.getContentAsString();
    }

    @Test
    public void logsInWithRightPasswordOnly() throws Exception {
        assertEquals(1, sf.getUser().getId());
        // The name is the surname first, then the first name.
        assertEquals("Novák Jan", sf.getUser().getName());
        assertSame(sf.getUser(), sf.getUserController().getUser());
        // Diner 2's credit is read at login and is just the 200 payment.
        assertEquals(200, db.login("mala", "tajne").getUser().getZustatekKreditu(), 0.001);

        SecurityFunction wrong = db.login("novak", "spatne");
        assertNull(wrong.getUser());
        // A fresh controller whose login failed never received a user.
        assertNull(wrong.getUserController().getUser());
        // With PlatnostDo in the past, diner 2 is no longer valid today, so the right password is
        // refused.
        db.execute("UPDATE tstravnici SET PlatnostDo = '2021-01-01' WHERE Stravnik_Id = 2");
        assertFalse(wrong.login("mala", "tajne"));
    }

    @Test
    public void monthTagLinksMenuDaysAndMarksOrderedDay() throws Exception {
        db.execute("INSERT INTO jidlo (Id_misto, Datum, cid, schvaleno) VALUES (1, CURDATE() + INTERVAL 5 DAY, 10, 1)");
        String html = render(new dbCalendarMonthTag());
        assertTrue(html, html.startsWith("<table cellpadding=\"2\" cellspacing=\"2\" border=\"1\" class=\"KalTable\">"));
        assertTrue(html.contains(">Út</td>"));
        // The ordered day's cell links to main.jsp with the unpadded date and carries Kal6.
        assertTrue(html, html.contains("onClick=\"document.location='main.jsp?day=" + link + "'\"><div class=\"Kal6\">"));
        assertTrue(html, html.contains("<div class=\"Kal1\">"));
        // Today's cell is marked KalDnes and shows today's day number.
        assertTrue(html.contains("<div class=\"KalDnes\">" + Calendar.getInstance().get(Calendar.DATE) + "</div>"));
        assertTrue(html.endsWith("</table>"));
    }

    @Test
    public void weekTagLinksParsedWeek() throws Exception {
        String html = render(new dbCalendarWeekTag());
        // With no week parameter, the tag must still link week 0 rather than write null.
        assertFalse(html, html.contains("week=null"));
        assertTrue(html, html.contains("onClick=\"document.location='week.jsp?week=0&day=" + link + "'\"><div class=\"Kal6\">"));
        assertTrue(html.contains("<a href=\"week.jsp?week=-1\"><img src=\"/icant/img/l-arrow.png\""));
        assertTrue(html.contains("<a href=\"week.jsp?week=1\"><img src=\"/icant/img/r-arrow.png\""));

        // One week back, with the day given: the back arrow must point to week -2.
        html = render(new dbCalendarWeekTag(), "week", "-1", "day", link);
        assertTrue(html.contains("week.jsp?week=-2\""));
        // A week back holds no ordered day, and it has seven div cells, one for each day of the
        // week.
        assertFalse(html.contains("Kal6"));
        assertEquals(7, html.split("<div class=").length - 1);
    }
}
