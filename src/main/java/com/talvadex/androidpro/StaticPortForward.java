/*
 * Shows port-forward rules (description, local port, remote IP, remote port) stored in an XML file
 * in app-private storage, and lets the user add, edit or delete them through PortForwardEdit.
 * DataAdapter reads the file when it is constructed, holds the rules in memory and draws one text
 * row per rule. Choosing the add menu item or tapping a row starts the editor for a result. The
 * result updates the in-memory list, writes the whole list back to the file, and then rebuilds the
 * adapter from that file. The file name, title and editor request types are package-visible fields
 * read in onCreate and the handlers, so they decide which rule set this screen manages.
 */
package com.talvadex.androidpro;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

public class StaticPortForward extends ListActivity {
	private static final String SPF_CONFIG_FILE = "TcpMapping.xml";

	/**
	 * One request code serves both add and edit. The RequestType extra tells the editor which: 0
	 * to add, 1 to edit (2 and 3 for dynamic rules).
	 */
	private static final int ACTIVITY_ID_EDIT = 0;
	
	/**
	 * Plain value holder for one rule; a port of 0 stands for a missing value when read from the
	 * file or an intent.
	 */
	static class Entry {
		public Entry(String d, int lp, String ra, int rp) {
			description = d;
			localPort = lp;
			remoteIP = ra;
			remotePort = rp;
		}
		
		public String description; 
		public int localPort;
		public String remoteIP;
		public int remotePort;
	};

	/**
	 * BaseAdapter over the in-memory rule list; add, set and delete only change memory until
	 * save() writes the file.
	 */
	static class DataAdapter extends BaseAdapter {
		private Activity m_activity = null;
		private DisplayMetrics m_display = null;
		private ArrayList<Entry> m_entries = null;
		private String m_configFile = null;
		
		public DataAdapter(Activity activity, String configFile) {
			m_activity = activity;
			m_configFile = configFile;
			m_display = m_activity.getResources().getDisplayMetrics();
			m_entries = new ArrayList<Entry>();
			load();
		}
		
		@Override
		public int getCount() {
			return m_entries.size();
		}

		@Override
		public Object getItem(int position) {
			return m_entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so ids shift after a delete.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new TextView is built on every call and convertView is ignored; the row height is
			// 40 dp scaled by density, e.g. 80 px at density 2.0.
			TextView textView = new TextView(m_activity);
			textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, (int)(40 * m_display.density)));
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL);
			textView.setPadding(5, 0, 0, 0);
			
			Entry entry = m_entries.get(position);
			String strEntry = String.format("%s: localhost:%d -> %s:%d", entry.description, entry.localPort, entry.remoteIP, entry.remotePort);
			textView.setText(strEntry);
			
			return textView;
		}
		
		public void setItem(int position, Entry entry) {
			m_entries.set(position, entry);
		}
		
		public void addItem(Entry entry) {
			m_entries.add(entry);
		}

		public void deleteItem(int position) {
			m_entries.remove(position);
		}
		
		/**
		 * Any IndexOutOfBoundsException from the DOM is turned into null, which ends the caller's
		 * sibling loop.
		 */
		private Node getNextSiblingNoException(Node n) {
			Node node = null;
			
			try {
				node = n.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
			}
			
			return node;
		}
		
		/**
		 * Returns true only when the file exists and parses completely; otherwise the list keeps
		 * its previous contents (empty right after construction) and false is returned.
		 */
		private boolean load() {
			File configFile = m_activity.getApplication().getFileStreamPath(m_configFile);
			
			if (configFile.exists()) {
				try {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = dbf.newDocumentBuilder();
					Document doc = builder.parse(configFile);
					
					ArrayList<Entry> alEntries = new ArrayList<Entry>();
					
					// The first child of the document is taken as the root; of its children, text
					// nodes have no attributes and are skipped, and element attributes supply the
					// fields.
					Node nodeRoot = doc.getFirstChild();
					
					Node n = nodeRoot.getFirstChild();
					while (n != null) {
						NamedNodeMap attribs = n.getAttributes();
						
						if (attribs != null) {
							Node nodeDescription = attribs.getNamedItem("d");
							String strDescription = (nodeDescription != null) ? nodeDescription.getNodeValue() : null;
							
							Node nodeLocalPort = attribs.getNamedItem("lp");
							// A missing lp attribute becomes 0, while a non-numeric one throws
							// NumberFormatException, which aborts the whole load through the catch
							// below.
							int nLocalPort = (nodeLocalPort != null) ? Integer.parseInt(nodeLocalPort.getNodeValue()) : 0;
							
							Node nodeRemoteIP = attribs.getNamedItem("rip");
							String strRemoteIP = (nodeRemoteIP != null) ? nodeRemoteIP.getNodeValue() : null;
							
							Node nodeRemotePort = attribs.getNamedItem("rp");
							int nRemotePort = (nodeRemotePort != null) ? Integer.parseInt(nodeRemotePort.getNodeValue()) : 0;
							
							// A rule is kept only with a nonzero local port, a non-empty remote IP
							// and a nonzero remote port, so lp="0" drops that rule silently.
							if (nLocalPort != 0 && strRemoteIP.length() != 0 && nRemotePort != 0) {
								alEntries.add(new Entry(strDescription, nLocalPort, strRemoteIP, nRemotePort));
							}
						}
						
						n = getNextSiblingNoException(n);
					}
					
					// The list is replaced only after every node has been read, so a failed parse
					// never leaves a half-filled list.
					m_entries = alEntries;
					
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			return false;
		}
		
		public boolean save() {
			FileOutputStream configFile = null;
			try
			{
				// MODE_PRIVATE replaces any existing file, so the full list is rewritten each
				// time.
				configFile = m_activity.getApplication().openFileOutput(m_configFile, Context.MODE_PRIVATE);
				
				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(configFile, "UTF-8");
				serializer.startDocument("UTF-8", true);
				// Writes a root <tm> with one <m> per rule, using the same d, lp, rip and rp
				// attribute names that load() reads.
				serializer.startTag("", "tm");
				
				for (Entry entry : m_entries) {
					serializer.startTag("", "m");
					serializer.attribute("", "d", entry.description);
					serializer.attribute("", "lp", Integer.toString(entry.localPort));
					serializer.attribute("", "rip", entry.remoteIP);
					serializer.attribute("", "rp", Integer.toString(entry.remotePort));
					serializer.endTag("", "m");
				}
				
				serializer.endTag("", "tm");
				serializer.endDocument();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The stream is closed even after a serializer exception, and errors from close
				// are ignored.
				try {
					if (configFile != null)
						configFile.close();
				} catch (Exception e) {
				}
			}
			
			return false;
		}
	};
	
	private DataAdapter m_dataAdapter = null;
	// DynamicPortForward keeps its rules the same way under these
	String m_configFile = SPF_CONFIG_FILE;
	int m_nTitle = R.string.activity_staticpf;
	int m_nRequestTypeAdd = PortForwardEdit.REQUESTTYPE_ADD_STATIC;
	int m_nRequestTypeEdit = PortForwardEdit.REQUESTTYPE_EDIT_STATIC;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTitle(String.format(getString(m_nTitle), getString(R.string.app_name)));
        
        // Building the adapter reads the file synchronously on the UI thread.
        m_dataAdapter = new DataAdapter(this, m_configFile);
        setListAdapter(m_dataAdapter);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.portforward_menu, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle all of the possible menu actions.
        switch (menuItem.getItemId()) {
        	case R.id.menu_addpf:
        	{
        		Intent intent = new Intent(this, PortForwardEdit.class);
        		// Adding passes only the request type and no position, so the result comes back
        		// without one and is appended.
        		intent.putExtra(PortForwardEdit.RequestTypeProperty, m_nRequestTypeAdd);
				startActivityForResult(intent, ACTIVITY_ID_EDIT);
				return true;
        	}

        	case R.id.menu_help:
        		Mainframe.LaunchBrowser(this, Mainframe.URL_TALVADEX_PORT_FORWARD);
            	return true;
        }
        
        return super.onOptionsItemSelected(menuItem);
	}

	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		// Editing sends the rule's current values plus its list position so the result can replace
		// it in place.
		Entry entry = (Entry)m_dataAdapter.getItem(position);
    	Intent intent = new Intent(this, PortForwardEdit.class);
    	intent.putExtra(PortForwardEdit.RequestTypeProperty, m_nRequestTypeEdit);
    	intent.putExtra(PortForwardEdit.DescriptionProperty, entry.description);
    	intent.putExtra(PortForwardEdit.LocalPortProperty, entry.localPort);
    	intent.putExtra(PortForwardEdit.RemoteIPProperty, entry.remoteIP);
    	intent.putExtra(PortForwardEdit.RemotePortProperty, entry.remotePort);
    	intent.putExtra(PortForwardEdit.EntryPositionProperty, position);
    	startActivityForResult(intent, ACTIVITY_ID_EDIT);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		switch (requestCode) {
			case ACTIVITY_ID_EDIT:
			{
				boolean fSave = false;
				
				if (resultCode == RESULT_OK) {
					int nEntryPosition = intent.getIntExtra(PortForwardEdit.EntryPositionProperty, -1);
					Entry entry = new Entry(intent.getStringExtra(PortForwardEdit.DescriptionProperty), intent.getIntExtra(PortForwardEdit.LocalPortProperty, 0), intent.getStringExtra(PortForwardEdit.RemoteIPProperty), intent.getIntExtra(PortForwardEdit.RemotePortProperty, 0));
					// An in-range position replaces that rule; a missing (-1) or out-of-range
					// position appends the edited rule as a new one.
					if (nEntryPosition >= 0 && nEntryPosition < m_dataAdapter.getCount()) {
						m_dataAdapter.setItem(nEntryPosition, entry);
					} else {
						m_dataAdapter.addItem(entry);
					}
					fSave = true;
				} else if (resultCode == PortForwardEdit.RESULT_DELETE) {
					int nEntryPosition = intent.getIntExtra(PortForwardEdit.EntryPositionProperty, -1);
					// Deletion needs a non-negative position; no upper bound is checked here.
					if (nEntryPosition >= 0) {
						m_dataAdapter.deleteItem(nEntryPosition);
					}
					fSave = true;
				}
				
				// After saving, the adapter is rebuilt from the file, so the list shows only what
				// load() accepts; e.g. a saved rule with remote port 0 disappears from view.
				if (fSave) {
					m_dataAdapter.save();
					
					m_dataAdapter = new DataAdapter(this, m_configFile);
					setListAdapter(m_dataAdapter);
				}
				
				break;
			}
		}
	}
}
