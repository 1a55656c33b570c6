/*
 * Builds an HTML tree of the user hierarchy and remembers which of its nodes are expanded from one
 * request to the next. populateJdbc loads users through UserHelper into a Tree and caches it in
 * trees under the tree name. It starts at each id in rootIds or, when that list is empty, at
 * deptId. renderHTML calls populateJdbc, merges the colon-separated open ids from the session or
 * oldopen with the toggle request in open, and writes the merged list back. It then walks the
 * cached tree through renderTree, renderNode and renderLeaf. A node is drawn expanded only when
 * its number, handed out from nodeCounter during building, is in openIds.
 */
package com.lornelor.appframework.tree;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.User;
import com.lornelor.coreapp.helper.UserHelper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserTreeBean 
{
    private static final Logger LOG =
    	LoggerFactory.getLogger(UserTreeBean.class);

    /**
     * Id of the single top user, used by populateJdbc only when rootIds is empty.
     */
    private String      deptId      	= "" ;

    //Hold the trees per tree name
    private Hashtable   trees           = new Hashtable();
    /**
     * Next number for a TreeNode. buildNode takes it before descending, so non-leaf users are
     * numbered depth-first from 1: for example root 1, its first non-leaf child 2, that child's
     * first non-leaf child 3. Leaves take no number.
     */
    private int         nodeCounter     = 1 ;

    /**
     * Ids of the users to build as top-level nodes, each looked up and built in list order;
     * setRootIds replaces the list itself.
     */
    private List        rootIds         = new ArrayList();

    /**
     * Keys are Integer node numbers and values their text. The table persists across renderHTML
     * calls and is shared by every tree name; an id leaves it only through a negative open.
     */
    private Hashtable   openIds         = new Hashtable(); // list of open nodes
    private String      treeName        = "";
    private String      treePage        = "" ;
    private String      leafPage        = "" ;
    private String      leafTarget      = "" ;
    /**
     * Icon paths are built once per instance from the value Configuration returns for
     * system.app.map.name; the setters below replace them.
     */
    private String      openImage       = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/fldo.gif" ;
    private String      closedImage     = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/fldc.gif" ;
    private String      leafImage       = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/rgn.gif" ;
    private String      treeStyle       = "" ;
    private int         open            = 0 ; // -ve to close, +ve to open
    /**
     * Magnitude of open, computed in setOpen; renderNode compares it with each node number to
     * place the anchor.
     */
    private int         absOpen ;

    /** This holds the list of ids of nodes that are open.  It's passed
    *   back and forth to the browser in a form field.
    */
    private String      oldopen         = "";
    /**
     * While true, populateJdbc rebuilds the cached tree on every call; nothing in this class sets
     * it back to false.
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
        // Keeps the node number whichever way it is toggled. Negating Integer.MIN_VALUE overflows,
        // so absOpen stays negative for that input.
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
    
    /** Builds the tree from the user hierarchy, starting at the
    *   root ids if any are set, otherwise at the department id.
    *   @return true on success, false on error.
    */
    public synchronized boolean populateJdbc()
    {
        
        boolean errorFlag = false;
        
        // A null or empty name becomes default, which renderHTML then also uses as the prefix of
        // its session attribute.
        if( treeName == null
            || treeName.length() == 0 )
            treeName = "default" ;
        
        // If there's a tree of this name OK and we're not reloading,
        // just return true.
        
        if( trees.get( treeName ) != null && !reload )
            return true ;
        
        // Create the tree, add the root node to it:
        Tree tree = new Tree( "root" );
        // Numbering restarts at 1 on each rebuild, so an unchanged hierarchy in unchanged order
        // gets the same numbers again and the ids kept in openIds still point at the same nodes.
        nodeCounter = 1;
        
        try
        {
            // An empty rootIds gives one top node from deptId; otherwise there is one top node per
            // listed id. A null list set through setRootIds throws here, inside the try, and the
            // build fails.
            if(rootIds.size() <= 0) {
	            tree.addChild( buildNode( new UserHelper().get(deptId) ) ) ;
            } else {
            	for(int i = 0; i < rootIds.size(); i++) {
                	String subId = (String) rootIds.get(i);
                	// Elements must be Strings; any other element type fails the cast and the
                	// whole build is treated as failed.
                	tree.addChild( buildNode( new UserHelper().get(subId) ) ) ;
                }
            }
        }
        catch( Exception ex )
        {
        	// Any exception from a lookup, a cast or the recursion is logged and makes the result
        	// false; the partly built tree is dropped.
        	LOG.error("添加下级节点异常。", ex);
            errorFlag = true ;
        }
        
        // The tree is stored only when building succeeded, so the next call builds it again after
        // a failure.
        if( errorFlag )
            trees.remove( treeName );
        else
            trees.put( treeName, tree );
        
        // A failed reload also removes any tree cached earlier under this name, so none is left
        // for it.
        return( !errorFlag );
    }


    /** Builds a tree for the specified parent node.
     */
    private TreeObject buildNode( User user ) throws FWException {

        // The node link calls doSubmit with the user's primary key passed through escapeJs. The
        // number is taken before any child is built.
        TreeNode node = new TreeNode( nodeCounter++,
                                      user.getUserName(),
                                      "javascript:doSubmit('" + escapeJs( String.valueOf( user.getPrimaryKey() ) ) + "')" ) ;

        // Children are used in the order UserHelper returns them, and that order fixes both the
        // display order and the node numbering.
        List children = new UserHelper().getChildren(user.getPrimaryKey());
        for(Iterator iter = children.iterator(); iter.hasNext();) {
        	// The parameter is reused as the loop variable. Users reporting isLastLevel become
        	// unnumbered leaves; all others recurse and take numbers of their own.
        	user = (User) iter.next();
            if( user.isLastLevel() )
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
    	// A leaf carries the same doSubmit link as a node but has no number, so it cannot be
    	// expanded or toggled.
    	return new TreeLeaf( user.getUserName() , 
    			"javascript:doSubmit('" + escapeJs( String.valueOf( user.getPrimaryKey() ) ) + "')" ) ;
	}
    
    public final String renderHTML()
    {
        // With no request, no session is read or written, and oldopen as last set or computed is
        // the only source of open ids.
        return renderHTML( null );
    }
    
    public final String renderHTML( HttpServletRequest req )
    {
        // If the load failed, return some html to denote this:
        if( !populateJdbc() )
        {
            // Returned whenever populateJdbc reports false; nothing else is rendered and openIds
            // is left untouched.
            return( "<p><strong>The TreeBean has not been successfully initialised. "
            + "Check the server's stdout for details.</strong></p>" );
        }
        
        String oo = null;
        
        if( req != null )
        {
            // getSession(false) does not create a session; without one, only oldopen is parsed and
            // nothing is stored back.
            HttpSession session = req.getSession( false );
            oo = session != null ? (String) session.getAttribute( treeName + ".oldopen" ) : null ;
            // A non-empty session value replaces oldopen from the setter; an empty or missing one
            // leaves it as it was.
            if( oo != null && oo.length() > 0 )
                oldopen = oo ;
        }
        
        // oldopen is a colon-separated list such as 1:3:; the trailing colon produces no empty
        // token.
        StringTokenizer st = new StringTokenizer( oldopen, ":" );
        while( st.hasMoreElements() )
        {
            try
            {
                String s = st.nextToken();
                // This loop only adds ids, so ids from earlier calls stay in the table.
                openIds.put( Integer.valueOf( s ), s ); // put the new id in there
            }
            
            catch( NumberFormatException nfe )
            {
                // A token that is not an integer is reported on standard output and skipped; the
                // remaining tokens are still read.
                System.out.println( "Warning: TreeBean was passed dodgy parameters!" );
            }
            
        }
        
        // A non-negative open adds that number and a negative one removes its magnitude. For
        // example, oldopen 1: with open=3 yields 1 and 3; a later open=-3 leaves 1.
        if( open >= 0 )
            openIds.put( new Integer( open ), String.valueOf( open ) );
        else
            openIds.remove( new Integer( -open ) );
        
        StringBuffer sb = new StringBuffer();
        // The new oldopen is rebuilt from the table values, each followed by a colon. Hashtable
        // enumeration order is unspecified, so ids need not come back in the order they arrived.
        Enumeration optEnum = openIds.elements();
        while( optEnum.hasMoreElements() )
        {
            sb.append( optEnum.nextElement() ).append( ":" );
        }
        
        oldopen = sb.toString() ;
        
        if( req != null )
        {
            // The merged list is stored only into an existing session, under the same attribute
            // name that was read.
            HttpSession session = req.getSession( false );
            if( session != null )
                session.setAttribute( treeName + ".oldopen", oldopen ) ;
        }

        StringBuffer html = new StringBuffer();
        // The form target is leafTarget escaped for HTML. The action path starts with the value
        // Configuration returns for system.app.map.name.
        html.append("\n<Form method=\"post\" action=\"/" + Configuration.get("system.app.map.name") + "/command/ecAdminUMShowUserDetails\" name=\"menu\" target=\"" + escapeHtml( leafTarget ) + "\">");
        // populateJdbc returned true, so trees holds a tree under treeName at this point.
        html.append( renderTree( (Tree) trees.get( treeName ) ) ) ;
        html.append("\n<table border=\"0\"><tr><td>\n");
        html.append("<input type=\"hidden\" name=\"userId\" value=\"\" >\n");
        // The hidden fields carry the merged open list as myOldOpen and an initially empty userId.
        html.append("<input type=\"hidden\" name=\"myOldOpen\" value=\""+ oldopen +"\" >\n");
        html.append("</td></tr></table>");
        html.append("\n</Form>\n");
        
        return html.toString();
    }
    
    /** Returns true if the specified id is expanded, false otherwise.
    */
    private boolean isOpen( TreeNode tn )
    {
        // Uses Integer keys, so this lookup matches the Integer keys put in by renderHTML for the
        // same number.
        if( openIds.containsKey( new Integer( tn.getId() ) ) )
            return true ;
        
        return false ;
    }

    private final String renderTree( Tree tree )
    {
        StringBuffer html = new StringBuffer();
        html.append( "\n<TABLE border=\"0\"" ) ;
        
        // A null or empty treeStyle leaves the table without a class attribute.
        if( treeStyle != null && treeStyle.length() > 0 )
            html.append( " class=\"" ).append( treeStyle ).append( "\"" ) ;
        
        html.append( ">\n" );
        
        // Children are drawn in tree order. An open node's subtree is rendered recursively into a
        // nested table in a second cell, which indents it.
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
                // Every child whose type is not Tree.NODE is cast to TreeLeaf.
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
        
        // Only the node named by the last toggle gets the anchor A, which adjustScrollPosition
        // jumps to.
        if( absOpen == tn.getId() )
            html.append( "name='A' " ) ;
        
        html.append( "href='" ).append( escapeHtml( treePage ) ).append( "?" ) ;
        
        // The icon link reloads treePage with the current list and the node number, negated when
        // the node is open, so each click toggles it. For example, open node 4 links open=-4 and
        // closed node 4 links open=4.
        html.append( "oldopen=" ).append( oldopen ).append( "&open=" )
            .append( isOpen ? -tn.getId() : tn.getId() ).append( "' target=\"_self\">" ) ;
        
        if( isOpen )
            html.append( "<img src='" ).append( openImage ).append( "' border='0'>" ) ;
        else
            html.append( "<img src='" ).append( closedImage ).append( "' border='0'>" ) ;
        
        html.append( "</a>" ) ;
        
        html.append( "</td><td class=tree-item>" ) ;
        
        String link = tn.getLink() ;
        
        // A node with a null link shows its name as plain text and can be toggled only through its
        // icon.
        if( link != null )
        {
            html.append( "<a href=\"" ) ;
            // A non-empty leafPage is put directly in front of the link, which itself starts with
            // javascript:.
            if( leafPage != null && leafPage.length() > 0 )
                html.append( leafPage ) ;
            
            html.append( link ).append( "\" " ) ;
            
            // Add a dblclick handler to open/close:
            html.append( " ondblclick='window.location=\"" ).append( escapeJs( treePage ) ).append( "?" ).append( "oldopen=" )
                .append( oldopen ).append( "&open=" ).append( isOpen ? -tn.getId() : tn.getId() )
                .append( "\";'" ) ;
            
            // The double-click handler built above goes to the same toggle URL as the icon, with
            // treePage escaped for a JavaScript string.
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
        
        // Leaves always show leafImage and get no toggle link.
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
        // null is returned as is; a StringBuffer append then writes it as the text null.
        if( s == null )
            return null ;
        StringBuffer out = new StringBuffer( s.length() );
        for( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );
            switch( c )
            {
                // Replaces the five characters that close text or a quoted attribute. For example,
                // Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;.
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
        // String.valueOf turns null into the text null instead of throwing.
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
        // Jumps to the anchor A that renderNode placed on the last toggled node, then scrolls up
        // 20 pixels.
        return "<SCRIPT> window.location.href=\"#A\"; window.scrollBy(0, -20); </SCRIPT>" ;
    }

	public List getRootIds() {
		return rootIds;
	}

	/**
	 * Keeps the caller's list itself; populateJdbc expects String ids in it.
	 */
	public void setRootIds(List rootIds) {
		this.rootIds = rootIds;
	}

}
