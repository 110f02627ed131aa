package com.valbevan.apm.transit.impl.config;

import com.valbevan.fusionreactor.config.events.IConfigurationEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

/**
 * Provide topic information for the event delivery system.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE )
@Service
public class ConfigEvent implements IConfigurationEvent {

  /**
   * Topic under which this component is offered to the configuration event system. The factory
   * listens on a different topic string, so the two are not interchangeable.
   */
  public static final String TOPIC = "transitConfig";

  /**
   * Builds a fresh list on every call, so a caller may modify it. Adding a key here makes changes
   * to that setting visible to watchers of this topic; a key left out is not watched.
   */
  @Override
  public List< String > buildWatcherKeys() {
    List< String > keys = new ArrayList<>();

    keys.add( "metrics.slow_threshold" );
    keys.add( "metrics.longest_queue_size" );
    keys.add( "request.history" );
    keys.add( "jdbc.slow.threshold" );
    keys.add( "jdbc.history.size" );
    keys.add( "metrics.longest_jdbc_queue_size" );
    keys.add( "transaction.sub.flavor.limit" ); // Limit of number of transaction flavors that get subsequent transactions retained
    keys.add( "transaction.sub.limit" ); // Number of subsequent transactions for flavors get retained
    keys.add( "transit.sub_storage_method" );   // Subsequent transaction hand-off method
    keys.add( "transaction.jdbc.sub.flavor.limit" ); // Limit of number of SQL flavors that get subsequent transactions retained
    keys.add( "transit.jdbc.sub_storage_method" ); // SQL subsequent Transaction hand-off method

    // Naming settings are watched together with the explicit application and transaction names
    // below.
    keys.add( "application.auto_naming" ); // Naming of APPs
    keys.add( "transaction.auto_naming" );

    keys.add( "application.name" );
    keys.add( "transaction.name" );
    keys.add( "transaction.history.limit"); 	  // Maximal size of the transaction history
    keys.add("transaction.history.slow.limit"); // Maximal size of the slow transaction history
    keys.add("transaction.history.slow.threshold"); // Threshold for a transaction to be added to the slow transaction history

    // The JSON and SMILE body recording switches and their limits are watched as two separate
    // pairs.
    keys.add("request.jsondata.enabled"); // Enable the recording JSON body data
    keys.add("request.jsondata.limit"); // Limit the maximum number of recorded JSON body data
    keys.add("request.jsondata.smileenabled"); // Enable the recording SMILE body data
    keys.add("request.jsondata.smilelimit"); // Limit the maximum number of recorded SMILE body data

    return keys;
  }

  @Override
  public String getEventTopic() {
    return TOPIC;
  }
}
