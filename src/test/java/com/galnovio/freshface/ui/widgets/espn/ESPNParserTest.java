/*
 * Feeds hand-written XML to XMLParser and checks which entries survive. The news case shows that
 * only the Group whose groupId matches the league after trimming and ignoring case is read, that
 * text is trimmed, and that nodes without a non-blank headline or a link are dropped. The scores
 * case shows that status line data are joined with a comma and that a game missing most fields is
 * still listed, with those fields null.
 */
package com.galnovio.freshface.ui.widgets.espn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ESPNParserTest {

    @Test
    public void newsTakesOnlyTheLeaguesGroupAndDropsIncompleteNodes() throws Exception {
        // The league is passed as "wnba" against a groupId of " WNBA ", and unrelated nested
        // elements such as x and y inside a Node must be skipped.
        List<News> news = XMLParser.parseNewsList("<?xml version=\"1.0\"?><Generator><Extra><Node/></Extra><Session>"
                + "<Group groupId=\"nfl\"><Node><Headline>Other league</Headline><URL>http://a/1</URL></Node></Group>"
                + "<Group groupId=\" WNBA \"><Node><Headline>  Storm win </Headline><x><y/></x><URL> http://a/2 </URL></Node>"
                + "<Node><Headline> </Headline><URL>http://a/3</URL></Node><Node><Headline>No link</Headline></Node>"
                + "</Group></Session></Generator>", "wnba");
        // Of the three nodes in the matching group, only one has both a non-blank headline and a
        // URL.
        assertEquals(1, news.size());
        assertEquals("Storm win", news.get(0).headline);
        assertEquals("http://a/2", news.get(0).link);
    }

    @Test
    public void scoresJoinStatusLineAndKeepGamesWithMissingFields() throws Exception {
        List<Score> scores = XMLParser.parseScoreList("<SCORES><GAME><GAMEID>1</GAMEID>"
                + "<AWAY><TEAM>Boston</TEAM><SCORE>89</SCORE></AWAY><HOME><TEAM>LA </TEAM><SCORE>83</SCORE></HOME>"
                + "<STATUSID>2</STATUSID><STATUS>In Progress</STATUS><STATUSLINE><DATA>3rd</DATA><DATA>5:12</DATA></STATUSLINE>"
                + "</GAME><GAME><HOME><TEAM>Dallas</TEAM></HOME></GAME></SCORES>");
        assertEquals(2, scores.size());
        Score s = scores.get(0);
        // Team text is not trimmed: "LA " keeps its space, hence the two spaces before 83.
        assertEquals("Boston 89 LA  83 2 In Progress", s.awayTeam + " " + s.awayScore + " " + s.homeTeam + " "
                + s.homeScore + " " + s.statusId + " " + s.status);
        assertEquals("3rd, 5:12", s.statusLine);
        assertEquals("Dallas", scores.get(1).homeTeam);
        // The second game has no STATUSID, so that field stays null instead of failing the parse.
        assertNull(scores.get(1).statusId);
    }
}
