/*
 * Builds an HTML tree of the departments below deptId that UserHelper reports as visible, and
 * remembers expanded nodes from one request to the next. populateJdbc builds one Tree starting at
 * deptId, numbering non-leaf nodes, and caches it under the tree name. renderHTML merges the open
 * ids from the session or oldopen with the toggle request in open, stores the merged list back and
 * renders the cached tree as nested tables. Node and leaf links pass both the escaped key and the
 * escaped name to the page's doSubmit. Expansion depends only on openIds, keyed by the numbers
 * buildNode hands out.
 */
package com.lornelor.appframework.tree;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.User;
import com.lornelor.coreapp.helper.UserHelper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisibleDomainsTreeBean {
    private static final Logger LOG =
    	LoggerFactory.getLogger(VisibleDomainsTreeBean.class);

    /**
     * Id of the single top department, the text 0 unless set.
     */
    private String      deptId      	= "0" ;

    //Hold the trees per tree name
    private Hashtable   trees           = new Hashtable();
    /**
     * Node-number counter: reset to 1 for each build and taken depth-first by non-leaf nodes only.
     */
    private int         nodeCounter     = 1 ;

    /**
     * Open node numbers as Integer keys with their text as values; the table persists across calls
     * and is shared by every tree name.
     */
    private Hashtable   openIds         = new Hashtable(); // list of open nodes
    private String      treeName        = "";
    private String      treePage        = "" ;
    private String      leafPage        = "" ;
    private String      leafTarget      = "" ;
    /**
     * Default icon paths built from the value Configuration returns for system.app.map.name; the
     * setters replace them.
     */
    private String      openImage       = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/fldo.gif" ;
    private String      closedImage     = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/fldc.gif" ;
    private String      leafImage       = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/rgn.gif" ;
    private String      treeStyle       = "" ;
    private int         open            = 0 ; // -ve to close, +ve to open
    /**
     * Node number from open without its sign; renderNode uses it to place the anchor A.
     */
    private int         absOpen ;

    /** This holds the list of ids of nodes that are open.  It's passed
    *   back and forth to the browser in a form field.
    */
    private String      oldopen         = "";
    /**
     * Forces populateJdbc to rebuild on every call while true; nothing here clears it.
     */
    private boolean     reload          = false ;

    public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}
    
    public String getTreeName()
    {
        return treeName ;
    }
    
    public void setTreeName( String s )
    {
        treeName = s ;
    }
    
    public String getTreePage()
    {
        return treePage ;
    }
    
    public void setTreePage( String s )
    {
        treePage = s ;
    }
    
    public String getLeafPage()
    {
        return leafPage ;
    }
    
    public void setLeafPage( String s )
    {
        leafPage = s ;
    }
    
    public String getLeafTarget() {
		return leafTarget;
	}

	public void setLeafTarget(String leafTarget) {
		this.leafTarget = leafTarget;
	}

	public String getTreeStyle()
    {
        return treeStyle ;
    }
    
    public void setTreeStyle( String s )
    {
        treeStyle = s ;
    }
    
    public int getOpen()
    {
        return open ;
    }
    
    public void setOpen( int n )
    {
        open = n ;
        // For Integer.MIN_VALUE the negation overflows and absOpen stays negative.
        absOpen = n < 0 ? -n : n ;
    }
    
    public String getOldopen()
    {
        return oldopen ;
    }
    
    public void setOldopen( String s )
    {
        oldopen = s ;
    }
    
    public boolean getReload()
    {
        return reload ;
    }
    
    public void setReload( boolean s )
    {
        reload = s ;
    }
    
    public void setOpenImage( String s )
    {
        openImage = s ;
    }
    
    public void setClosedImage( String s )
    {
        closedImage = s ;
    }
    
    public void setLeafImage( String s )
    {
        leafImage = s ;
    }
    
    /** Builds the tree of visible departments, starting at the
    *   department id.
    *   @return true on success, false on error.
    */
    public synchronized boolean populateJdbc()
    {
        
        boolean errorFlag = false;
        
        // A missing name becomes default, which is also the prefix of the session attribute in
        // renderHTML.
        if( treeName == null
            || treeName.length() == 0 )
            treeName = "default" ;
        
        // If there's a tree of this name OK and we're not reloading,
        // just return true.
        
        if( trees.get( treeName ) != null && !reload )
            return true ;
        
        // Create the tree, add the root node to it:
        Tree tree = new Tree( "root" );
        // Restarting at 1 gives an unchanged hierarchy the same numbers on every rebuild, so the
        // ids in openIds keep naming the same nodes.
        nodeCounter = 1;
        
        try
        {
        	// One top node built from deptId; an exception from the lookup or anywhere in the
        	// recursion is caught and the build counts as failed.
        	tree.addChild( buildNode( new UserHelper().get(deptId) ) ) ;
        }
        catch( Exception ex )
        {
        	LOG.error("添加下级节点异常。", ex);
            errorFlag = true ;
        }
        
        // The tree is stored only when building succeeded, so the next call builds it again after
        // a failure.
        if( !errorFlag )
            trees.put( treeName, tree );
        
        // A failed reload returns false but leaves any tree cached earlier under this name in
        // place.
        return( !errorFlag );
    }


    /** Builds a tree for the specified parent node.
     */
    private TreeObject buildNode( User user ) throws FWException {

        // The link hands doSubmit both the escaped primary key and the escaped name; the number is
        // taken before any child is built.
        TreeNode node = new TreeNode( nodeCounter++,
                                      user.getUserName(),
                "javascript:doSubmit('" + escapeJs( String.valueOf( user.getPrimaryKey() ) ) + "', '" + escapeJs( user.getUserName() ) + "')" ) ;

        // Only child departments that UserHelper returns as visible are added, in the order
        // returned, and that order also fixes the numbering.
        List children = new UserHelper().getVisibleChildDepts(user.getPrimaryKey());
        for(Iterator iter = children.iterator(); iter.hasNext();) {
        	user = (User) iter.next();
            // The leaf test passes getUserId, while the child lookup uses getPrimaryKey; each
            // child gets a fresh UserHelper.
            if( new UserHelper().isLastLevelDept(user.getUserId()) )
            {
                node.addChild( createLeaf(user) );
            }
            else
            {
                node.addChild( buildNode(user) ) ;
            }
        }
        
        return node ;
    }

    private TreeObject createLeaf(User user) {
    	// Leaves get the same two-argument doSubmit link but no number, so they cannot be toggled.
    	return new TreeLeaf( user.getUserName() , 
    			"javascript:doSubmit('" + escapeJs( String.valueOf( user.getPrimaryKey() ) ) + "', '" + escapeJs( user.getUserName() ) + "')" ) ;
	}
    
    public final String renderHTML()
    {
        // With no request, the session is neither read nor written.
        return renderHTML( null );
    }
    
    public final String renderHTML( HttpServletRequest req )
    {
        // If the load failed, return some html to denote this:
        if( !populateJdbc() )
        {
            // The only output when populateJdbc returns false; openIds is not touched.
            return( "<p><strong>The TreeBean has not been successfully initialised. "
            + "Check the server's stdout for details.</strong></p>" );
        }
        
        String oo = null;
        
        if( req != null )
        {
            // getSession(false) never creates a session.
            HttpSession session = req.getSession( false );
            oo = session != null ? (String) session.getAttribute( treeName + ".oldopen" ) : null ;
            // The session value replaces oldopen only when it is non-empty.
            if( oo != null && oo.length() > 0 )
                oldopen = oo ;
        }
        
        // Splits on colons; a trailing colon such as in 2:5: yields no empty token.
        StringTokenizer st = new StringTokenizer( oldopen, ":" );
        while( st.hasMoreElements() )
        {
            try
            {
                String s = st.nextToken();
                openIds.put( Integer.valueOf( s ), s ); // put the new id in there
            }
            
            catch( NumberFormatException nfe )
            {
                // A non-numeric token is reported on standard output and skipped, and parsing
                // continues.
                System.out.println( "Warning: TreeBean was passed dodgy parameters!" );
            }
            
        }
        
        // The sign of open picks add or remove. For example, oldopen 2: with open=5 gives 2 and 5;
        // a later open=-2 leaves 5.
        if( open >= 0 )
            openIds.put( new Integer( open ), String.valueOf( open ) );
        else
            openIds.remove( new Integer( -open ) );
        
        StringBuffer sb = new StringBuffer();
        // Rebuilt as a colon-terminated list in Hashtable's unspecified order.
        Enumeration optEnum = openIds.elements();
        while( optEnum.hasMoreElements() )
        {
            sb.append( optEnum.nextElement() ).append( ":" );
        }
        
        oldopen = sb.toString() ;
        
        if( req != null )
        {
            // Stored back only into an existing session.
            HttpSession session = req.getSession( false );
            if( session != null )
                session.setAttribute( treeName + ".oldopen", oldopen ) ;
        }

        StringBuffer html = new StringBuffer();
        // The form target is leafTarget escaped for HTML.
        html.append("\n<Form method=\"post\" action=\"/" + Configuration.get("system.app.map.name") + "/command/ecAdminUMShowUserDetails\" name=\"menu\" target=\"" + escapeHtml( leafTarget ) + "\">");
        // populateJdbc succeeded, so a tree is cached under treeName.
        html.append( renderTree( (Tree) trees.get( treeName ) ) ) ;
        html.append("\n<table border=\"0\"><tr><td>\n");
        html.append("<input type=\"hidden\" name=\"userId\" value=\"\" >\n");
        // myOldOpen carries the merged list and userId starts empty.
        html.append("<input type=\"hidden\" name=\"myOldOpen\" value=\""+ oldopen +"\" >\n");
        html.append("</td></tr></table>");
        html.append("\n</Form>\n");
        
        return html.toString();
    }
    
    /** Returns true if the specified id is expanded, false otherwise.
    */
    private boolean isOpen( TreeNode tn )
    {
        // Looks up an Integer key, so the test matches the Integer keys added in renderHTML.
        if( openIds.containsKey( new Integer( tn.getId() ) ) )
            return true ;
        
        return false ;
    }

    private final String renderTree( Tree tree )
    {
        StringBuffer html = new StringBuffer();
        html.append( "\n<TABLE border=\"0\"" ) ;
        
        if( treeStyle != null && treeStyle.length() > 0 )
            html.append( " class=\"" ).append( treeStyle ).append( "\"" ) ;
        
        html.append( ">\n" );
        
        // Only open nodes have their subtree rendered, recursively and nested in a second cell.
        for( int i = 0; i < tree.size(); i++ )
        {
            TreeObject to = tree.getChild( i ) ;
            
            if( to.getType() == Tree.NODE )
            {
                TreeNode tn = (TreeNode) to ;
                html.append( renderNode( tn ) ) ;
                if( isOpen( tn ) )
                {
                    html.append( "<tr><td>&nbsp;</td><td>" )
                        .append( renderTree( tn.getChildren() ) ).append( "</td></tr>" );
                }
                
            }
            
            else
            {
                // Children that are not Tree.NODE are drawn as leaves.
                html.append(renderLeaf( (TreeLeaf) to));
            }
        }
        
        html.append( "\n</TABLE>" ) ;
        
        return html.toString() ;
    }
    
    /** Renders a single node with its open/closed icon
    */
    private final String renderNode( TreeNode tn )
    {
        StringBuffer html = new StringBuffer();
        boolean isOpen = isOpen( tn ) ;
        
        html.append( "<tr><td><a " ) ;
        
        // Marks the last toggled node with the anchor A.
        if( absOpen == tn.getId() )
            html.append( "name='A' " ) ;
        
        html.append( "href='" ).append( escapeHtml( treePage ) ).append( "?" ) ;
        
        // The toggle link carries the current list and the node number, negative when open. For
        // example, open node 2 links open=-2, so clicking closes it.
        html.append( "oldopen=" ).append( oldopen ).append( "&open=" )
            .append( isOpen ? -tn.getId() : tn.getId() ).append( "' target=\"_self\">" ) ;
        
        if( isOpen )
            html.append( "<img src='" ).append( openImage ).append( "' border='0'>" ) ;
        else
            html.append( "<img src='" ).append( closedImage ).append( "' border='0'>" ) ;
        
        html.append( "</a>" ) ;
        
        html.append( "</td><td class=tree-item>" ) ;
        
        String link = tn.getLink() ;
        
        // Without a link the name is plain text, and only the icon toggles the node.
        if( link != null )
        {
            html.append( "<a href=\"" ) ;
            // A non-empty leafPage is prefixed directly to the javascript: link.
            if( leafPage != null && leafPage.length() > 0 )
                html.append( leafPage ) ;
            
            html.append( link ).append( "\" " ) ;
            
            // Add a dblclick handler to open/close:
            html.append( " ondblclick='window.location=\"" ).append( escapeJs( treePage ) ).append( "?" ).append( "oldopen=" )
                .append( oldopen ).append( "&open=" ).append( isOpen ? -tn.getId() : tn.getId() )
                .append( "\";'" ) ;
            
            // The double-click handler above repeats the icon's toggle URL; only the displayed
            // name is HTML-escaped.
            html.append( ">" ).append( escapeHtml( tn.getName() ) ).append( "</a>" ) ;
        }
        
        else
        {
            html.append( escapeHtml( tn.getName() ) ) ;
        }
        
        html.append( "</td></tr>" ) ;
        
        return html.toString() ;
    }
    
    /** Renders a single leaf node
    */
    private final String renderLeaf( TreeLeaf tl )
    {
        StringBuffer html = new StringBuffer();
        
        // A leaf row always shows leafImage and has no toggle.
        html.append( "<tr><td>" )
            .append( "<img src='" ).append( leafImage ).append( "' border='0'>" ) ;
        html.append( "</td><td class=tree-item><a href=\"" ) ;
        
        if( leafPage != null && leafPage.length() > 0 )
            html.append( leafPage ) ;
        
        html.append( tl.getLink() ).append( "\" " ) ;
        html.append( ">" ).append( escapeHtml( tl.getName() ) ).append( "</a>" ) ;
        html.append( "</td></tr>" ) ;
        
        return html.toString() ;
    }
    
    /** Encodes text for use in HTML content and attribute values.
    */
    private static String escapeHtml( String s )
    {
        // null comes back as null, which an append writes as null.
        if( s == null )
            return null ;
        StringBuffer out = new StringBuffer( s.length() );
        for( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );
            switch( c )
            {
                case '&': out.append( "&amp;" ); break;
                case '<': out.append( "&lt;" ); break;
                case '>': out.append( "&gt;" ); break;
                case '"': out.append( "&quot;" ); break;
                case '\'': out.append( "&#39;" ); break;
                default: out.append( c );
            }
        }
        return out.toString();
    }
    
    /** Encodes text for use inside a quoted javascript string.
    */
    private static String escapeJs( String s )
    {
        // A null name is escaped as the text null rather than throwing.
        String v = String.valueOf( s );
        StringBuffer out = new StringBuffer( v.length() );
        for( int i = 0; i < v.length(); i++ )
        {
            char c = v.charAt( i );
            if( Character.isLetterOrDigit( c ) || c == ' ' || c == '.' || c == '-' || c == '_' )
                out.append( c );
            else
                out.append( String.format( "\\u%04x", (int) c ) );
        }
        return out.toString();
    }
    
    public String adjustScrollPosition()
    {
        // Scrolls to anchor A, then moves up 20 pixels.
        return "<SCRIPT> window.location.href=\"#A\"; window.scrollBy(0, -20); </SCRIPT>" ;
    }

}
