/*
 * An empty type that gives the Retrofit callback something to deserialize into.
 */
package hds.aplications.com.mycasarenta.models;

/**
 * Body of the services that only report success; no field of it is read.
 */
public class Result {

    public Result(){

    }
}
