/*
 * Reference user verifier that takes the user name from the request's authenticated remote user.
 * When the class loads, the static block creates the class named by
 * Settings.USER_VERIFIER_CLASS_NAME through its public no-argument constructor and publishes it as
 * ACTIVEUserVerifyier. Any failure there becomes an Error, so the class cannot initialise.
 */
package com.melbelor.servlet;

import com.melbelor.Settings;
import com.melbelor.general.User;
import com.melbelor.utility.LogHelper;

import java.lang.reflect.Constructor;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The reference User verifier, which takes the userName from HttpServletRequest.getRemoteUser().
 * 
 * To design your own UserVerifyer implement the UserVerifierInterface
 * 
 * @see com.melbelor.Settings#USER_VERIFIER_CLASS_NAME
 */
public class UserVerifier implements UserVerifierInterface {

   /**
    * The used UserVerifier
    */
   public static final UserVerifierInterface ACTIVEUserVerifyier;

   static {
      UserVerifierInterface uv;
      try {
         Class<?> uvClass = Class.forName(Settings.USER_VERIFIER_CLASS_NAME);
         Constructor<?> constructor = uvClass.getConstructor();
         uv = (UserVerifierInterface) constructor.newInstance();
      } catch (final ClassNotFoundException exc) {
         throw new Error(Settings.USER_VERIFIER_CLASS_NAME + ": Unknown class", exc);
      } catch (final NoSuchMethodException exc) {
         throw new Error(Settings.USER_VERIFIER_CLASS_NAME + ": Unknown constructor", exc);
      } catch (final IllegalAccessException exc) {
         throw new Error(Settings.USER_VERIFIER_CLASS_NAME + ": Problem accessing the constructor", exc);
      } catch (final Exception exc) {
         throw new Error(Settings.USER_VERIFIER_CLASS_NAME + ": Problem instantiating the object", exc);
      }
      ACTIVEUserVerifyier = uv;
   }

   @Override
   public String getRemoteUser(final HttpServletRequest req, final HttpServletResponse res) throws ServletException {
      return req.getRemoteUser();
   }

   @Override
   public User getRemoteUserObject(final HttpServletRequest req, final HttpServletResponse res,
         final String appParam) throws ServletException {
      String uName = getRemoteUser(req, res);
      // With no authenticated user, no User is built and no login is logged.
      if (uName == null) {
         return null;
      }

      User u = new User(uName);
      // Each successful call logs a login task with appParam for the new user's login id.
      LogHelper.logTask(u.getLoginUserid(), "Melbelor", appParam, "login", "", null);

      return u;
   }
}
