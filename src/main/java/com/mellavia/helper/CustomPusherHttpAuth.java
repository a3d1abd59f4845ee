/*
 * Answers Pusher channel authorization by posting the socket id and channel name as JSON to the
 * endpoint given at construction, and returning the server's body as the auth string. The post
 * goes through HttpServiceInteractor.postJSONObjectRequest, which executes synchronously, so
 * authorize blocks its calling thread until a response arrives or the request times out.
 */
package com.mellavia.helper;

import android.content.Context;

import com.pusher.client.AuthorizationFailureException;
import com.pusher.client.Authorizer;
import com.pusher.client.util.ConnectionFactory;
import com.pusher.client.util.UrlEncodedConnectionFactory;

import okhttp3.Response;

import org.json.JSONObject;

public class CustomPusherHttpAuth implements Authorizer {

    private String endPoint;
    private ConnectionFactory mConnectionFactory = null;
    private Context reactContext;


    public CustomPusherHttpAuth(Context reactContext, String endPoint)  {
        try {
            this.reactContext=reactContext;
            this.endPoint=endPoint;
            mConnectionFactory = new UrlEncodedConnectionFactory();
        }catch (Exception e){
            throw new IllegalArgumentException("Could not parse authentication end point into a valid URL", e);
        }

    }



    @Override
    public String authorize(String channelName, String socketId)  {
        Response authresponse = null;
        String responseBody="";
        try {
            mConnectionFactory.setChannelName(channelName);
            mConnectionFactory.setSocketId(socketId);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("socket_id",socketId);
            jsonObject.put("channel_name",channelName);
            HttpServiceInteractor httpServiceInteractor = new HttpServiceInteractor(reactContext);
             authresponse = httpServiceInteractor.postJSONObjectRequest(endPoint, jsonObject);
              // A null or unsuccessful response skips both branches, and the initial empty body is
              // returned instead of an exception.
              if (authresponse != null && authresponse.isSuccessful()  ) {
                   // Other successful codes, such as 204, are treated as an authorization failure.
                   if(authresponse.code() == 200 || authresponse.code() == 201)
                  {
                      responseBody = authresponse.body().string();
                  }else{
                      throw new AuthorizationFailureException(authresponse.toString());
                  }
              }
            } catch (Exception e) {
                // Every error, including the failure thrown just above, is rewrapped as
                // AuthorizationFailureException.
                throw new AuthorizationFailureException(e);
            } finally {
                    if (authresponse != null) {
                        // Ensure we close the response after we are done
                        authresponse.body().close();
                    }
            }
        return responseBody;
        }
    }
