/*
 * Connects to a remote JVM over JMX and RMI, finds the MBeans whose names match a pattern given on
 * the command line, and prints one JSON object for each bean. main reads host, port and pattern,
 * then connects with 5-second timeouts. For each bean it builds a Hashtable keyed by "name" and by
 * attribute names. MotiUtils flattens CompositeData and TabularData attributes into nested maps,
 * and other non-array values are stored directly.
 */
import java.util.Hashtable;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.TabularData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import net.sf.json.JSONSerializer;

/*
 * This is a generic example of retrieving metrics from a JVM that has JMX configured for remote monitoring.
 * Running: java GenericJMXLogJSON <host> <port> <beanPattern>
 */

public class GenericJMXLogJSON {

    /**
     * Follows getCause links recursively and returns the innermost exception, so a connection
     * failure is reported by its underlying cause rather than by its wrapper.
     */
    private static Throwable getRootException(Throwable exc) {
        if (exc.getCause() != null)
            return getRootException(exc.getCause());
        return exc;
    }

    public static void main(String args[]) throws Exception {

        // Assign command-line args to variables
        String host = args[0];
        // args must hold at least three entries, and a non-numeric port throws
        // NumberFormatException before any connection is tried.
        int port = Integer.parseInt(args[1]);
        String objectName = args[2];

        // Set up map for JMX environmental properties
        Hashtable env = new Hashtable();

        // Remote client time-outs
        env.put("jmx.remote.x.server.connection.timeout", new Long(5000L));
        env.put("jmx.remote.x.notification.fetch.timeout", new Long(5000L));
        env.put("jmx.remote.x.request.waiting.timeout", new Long(5000L));

        JMXServiceURL url = new JMXServiceURL(
            "service:jmx:rmi:///jndi/rmi://"+host+":"+port+"/jmxrmi");

        // Get the MBeanServerConnection
        JMXConnector connector = null;

        try {
          // A failed connect prints the root cause and exits with status 1, so connector is
          // non-null past this block.
          connector = JMXConnectorFactory.connect(url,env);
        } catch (Exception ex) {
          System.err.println(getRootException(ex).getMessage());
          System.exit(1);
        }

        MBeanServerConnection conn = null;

        try {
            conn = connector.getMBeanServerConnection();
        } catch (Exception e) {
            System.err.println("[2] Caught exception: "+e.getMessage());
            System.exit(1);
        }

        // Query the MBean(s) and print out values
        for (ObjectName oBean : conn.queryNames(new ObjectName(objectName),null) ) {

          // Skip java.lang:type=Runtime
          if ( String.valueOf(oBean).equals("java.lang:type=Runtime") )
              continue;

          // The "name" entry is always present, so the later size check prints only beans that
          // gained at least one attribute.
          Hashtable bean_json = new Hashtable();
          bean_json.put("name", String.valueOf(oBean));

          MBeanInfo beanInfo = conn.getMBeanInfo(oBean);
          MBeanAttributeInfo[] attrs = beanInfo.getAttributes();

          if ( attrs.length > 0 ) {
            for(int j=0;j<attrs.length;j++) {
              String attrType = attrs[j].getType();
              String attrName = attrs[j].getName();        

              if ( attrType.equals("javax.management.openmbean.CompositeData") ) {
                // The value is cast to CompositeDataSupport, and a null value adds no entry at
                // all.
                CompositeDataSupport cd = (CompositeDataSupport)conn.getAttribute(oBean,attrName);
                if ( cd != null )
                {
                  Hashtable compositeData_hash = new Hashtable();
                  bean_json.put(attrName, compositeData_hash);
                  // The child map is already stored in bean_json, so parse_compositedata fills it
                  // in place and its returned string is unused.
                  MotiUtils.parse_compositedata(cd, attrName, 0, compositeData_hash);
                }
              }
              else if ( attrType.equals("javax.management.openmbean.TabularData") ) {

                // A TabularData attribute always gets a map entry, even when the table has no
                // rows or reads as null.
                TabularData td = (TabularData)conn.getAttribute(oBean,attrName);

                Hashtable tabularData_hash = new Hashtable();
                bean_json.put(attrName, tabularData_hash);
                if ( td != null )
                  MotiUtils.parse_tabulardata(td, attrName, 0, tabularData_hash);
              }
              else {
                Object value=null;
                // Errors raised by the bean or by an unsupported attribute skip only this
                // attribute. Other exceptions, such as an IOException, propagate out of main, as
                // they also do for the CompositeData and TabularData reads above.
                try {
                  value = conn.getAttribute(oBean,attrName);
                } 
                catch (RuntimeMBeanException e) {
                  continue;
                }
                catch (UnsupportedOperationException e) {
                  continue;
                }
                catch (RuntimeErrorException e) {
                  continue;
                }
                // Null and array values are left out of the output.
                if(value != null && ! value.getClass().isArray()) {
                  // JSON has no NaN literal, so a double or float attribute that reads as NaN is
                  // recorded as 0.
                  if ( attrType.equals("double") && String.valueOf(value).equals("NaN") ) {
                        bean_json.put(attrName, 0);
                  } else if ( attrType.equals("float") && String.valueOf(value).equals("NaN") ) {
                        bean_json.put(attrName, 0);
                  } else {
                    bean_json.put(attrName, value);
                  }
                }
              }
            }
          }
       
 
          // Print out bean_json in JSON format
          if ( bean_json.size() > 1 )
          {
            // Hashtable has no defined key order, so key order in the printed JSON can vary
            // between beans and runs.
            System.out.println( JSONSerializer.toJSON( bean_json ) );
          }
        }
        connector.close();
    }
}
