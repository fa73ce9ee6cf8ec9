/*
 * Forwards each CFEngine call from a client over Java RMI to the remote engine that the RemoteRef
 * inherited from RemoteStub points at. A static initializer resolves one reflective Method per
 * interface operation when the class loads. Each method then boxes its primitive arguments into an
 * Object array and hands them, with that Method and a fixed long hash, to ref.invoke. It then
 * unboxes or casts the returned Object. Every method handles exceptions the same way: unchecked
 * exceptions, RemoteException and the checked exceptions the interface declares pass through, and
 * any other checked exception is wrapped in UnexpectedException.
 */
package org.valletia.server;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

/**
 * An instance is created with the remote reference of an engine, and it is what a client receives
 * from a registry lookup. Because it implements CFEngine, client code calls the engine methods on
 * it directly.
 */
public final class CFEngineImpl_Stub
extends RemoteStub
implements CFEngine, Remote
{
  /**
   * Fixes the serialization version, so a stub written on one side is read on the other only if
   * both hold a class with this same value.
   */
  private static final long serialVersionUID = 2;
  /**
   * One Method handle per remote operation, all filled in by the static initializer. The numeric
   * suffix only keeps the names apart; each handle tells ref.invoke which interface method is
   * being called.
   */
  private static Method $method_getErrRating_0;
  private static Method $method_getItemRatingList_1;
  private static Method $method_getMaxRating_2;
  private static Method $method_getMinRating_3;
  private static Method $method_getNextItemId_4;
  private static Method $method_getNextUserId_5;
  private static Method $method_getPredictedRating_6;
  private static Method $method_getPredictedRatingList_7;
  private static Method $method_getRating_8;
  private static Method $method_getRatingList_9;
  private static Method $method_getRecommendations_10;
  private static Method $method_getRecommendationsByType_11;
  private static Method $method_getStatistics_12;
  private static Method $method_getUserRatingList_13;
  private static Method $method_removeRating_14;
  private static Method $method_removeRatingList_15;
  private static Method $method_setRating_16;
  private static Method $method_setRatingList_17;
  private static Method $method_shutdown_18;
  private static Method $method_test_19;
  
  public CFEngineImpl_Stub(RemoteRef ref)
  {
    super(ref);
  }
  
  /**
   * Runs once per class load. Each lookup must match a CFEngine method by exact name and parameter
   * types, so changing a method name or parameter type in the interface without changing the
   * matching line here makes loading fail.
   */
  static
  {
    try
    {
      // Operations without parameters are looked up with no parameter type array.
      $method_getErrRating_0 = CFEngine.class.getMethod("getErrRating");
      
      $method_getItemRatingList_1 = CFEngine.class.getMethod("getItemRatingList", new Class[] { int.class });
      
      $method_getMaxRating_2 = CFEngine.class.getMethod("getMaxRating");
      
      $method_getMinRating_3 = CFEngine.class.getMethod("getMinRating");
      
      $method_getNextItemId_4 = CFEngine.class.getMethod("getNextItemId");
      
      $method_getNextUserId_5 = CFEngine.class.getMethod("getNextUserId");
      
      $method_getPredictedRating_6 = CFEngine.class.getMethod("getPredictedRating", new Class[] { int.class, int.class });
      
      $method_getPredictedRatingList_7 = CFEngine.class.getMethod("getPredictedRatingList", new Class[] { int.class, int[].class });
      
      $method_getRating_8 = CFEngine.class.getMethod("getRating", new Class[] { int.class, int.class });
      
      $method_getRatingList_9 = CFEngine.class.getMethod("getRatingList", new Class[] { int.class, int[].class });
      
      $method_getRecommendations_10 = CFEngine.class.getMethod("getRecommendations", new Class[] { int.class, int.class, int.class });
      
      $method_getRecommendationsByType_11 = CFEngine.class.getMethod("getRecommendationsByType", new Class[] { int.class, int.class, int.class, int.class });
      
      $method_getStatistics_12 = CFEngine.class.getMethod("getStatistics");
      
      $method_getUserRatingList_13 = CFEngine.class.getMethod("getUserRatingList", new Class[] { int.class });
      
      $method_removeRating_14 = CFEngine.class.getMethod("removeRating", new Class[] { int.class, int.class });
      
      $method_removeRatingList_15 = CFEngine.class.getMethod("removeRatingList", new Class[] { int.class, int[].class });
      
      $method_setRating_16 = CFEngine.class.getMethod("setRating", new Class[] { int.class, int.class, float.class });
      
      // The parameter type is the array class ItemRating[], matching an interface method that
      // takes a whole list.
      $method_setRatingList_17 = CFEngine.class.getMethod("setRatingList", new Class[] { ItemRating[].class });
      
      $method_shutdown_18 = CFEngine.class.getMethod("shutdown");
      
      $method_test_19 = CFEngine.class.getMethod("test");
    }
    catch (NoSuchMethodException e)
    {
      // A failed lookup makes the whole class unusable instead of failing only the one call, and
      // the NoSuchMethodException is not kept as a cause.
      throw new NoSuchMethodError("stub class initialization failed");
    }
  }
  
  /**
   * Takes no arguments, so null is passed as the argument array; the remote result arrives as a
   * Float and is unboxed here.
   */
  public float getErrRating()
    throws RemoteException
  {
    try
    {
      // The long is the method hash that the RMI runtime sends along with the call to identify the
      // operation. It must agree with the server's view of the same method, so it belongs with its
      // Method handle and is not edited separately.
      Object result = this.ref.invoke(this, $method_getErrRating_0, null, -1569109554443944340L);
      return ((Float)result).floatValue();
    }
    catch (RuntimeException e)
    {
      // RuntimeException is caught first and rethrown as is, so unchecked errors reach the caller
      // unchanged instead of being wrapped by the last clause.
      throw e;
    }
    catch (RemoteException e)
    {
      // RemoteException covers transport and marshalling failures and is declared by every method
      // here, so it passes through.
      throw e;
    }
    catch (Exception e)
    {
      // Reached only by a checked exception this method does not declare; wrapping it keeps the
      // throws clause true while keeping the original as the cause.
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
  
  public ItemRating[] getItemRatingList(int itemId)
    throws RemoteException, CFIllegalParameterException
  {
    try
    {
      // The int id is boxed into an Integer because invoke takes Object arguments; the returned
      // Object is then cast to the array type.
      Object result = this.ref.invoke(this, $method_getItemRatingList_1, new Object[] { new Integer(itemId) }, -942134379791862065L);
      
      return (ItemRating[])result;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (CFIllegalParameterException e)
    {
      // Declared checked exceptions must be caught before the general Exception clause. Otherwise
      // they would be wrapped in UnexpectedException, and callers catching
      // CFIllegalParameterException would miss them.
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
  
  /**
   * Same shape as getErrRating: no arguments, with the Float result unboxed.
   */
  public float getMaxRating()
    throws RemoteException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_getMaxRating_2, null, 6854871956039858902L);
      return ((Float)result).floatValue();
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
  
  public float getMinRating()
    throws RemoteException
  {
    try
    {
      // Uses its own Method handle and hash; the pair must belong to the same operation, or the
      // server runs a different method.
      Object result = this.ref.invoke(this, $method_getMinRating_3, null, 4090989792109574387L);
      return ((Float)result).floatValue();
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
  
  /**
   * The Integer result is unboxed to int, and a CFInternalErrorException from the engine is
   * rethrown unchanged.
   */
  public int getNextItemId()
    throws RemoteException, CFInternalErrorException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_getNextItemId_4, null, 513490987466791645L);
      
      return ((Integer)result).intValue();
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (CFInternalErrorException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
  
  /**
   * Same shape as getNextItemId, with its own handle and hash.
   */
  public int getNextUserId()
    throws RemoteException, CFInternalErrorException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_getNextUserId_5, null, 7141524334120524683L);
      
      return ((Integer)result).intValue();
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (CFInternalErrorException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
  
  public ItemPrediction getPredictedRating(int userId, int itemId)
    throws RemoteException, CFIllegalParameterException, CFInternalErrorException
  {
    try
    {
      // The two ints are boxed in the order of the interface signature, userId then itemId,
      // because invoke passes the array by position.
      Object result = this.ref.invoke(this, $method_getPredictedRating_6, new Object[] { new Integer(userId), new Integer(itemId) }, 4458247318146864029L);
      
      return (ItemPrediction)result;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (CFIllegalParameterException e)
    {
      throw e;
    }
    catch (CFInternalErrorException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
  
  public ItemPrediction[] getPredictedRatingList(int userId, int[] itemIds)
    throws RemoteException, CFIllegalListParameterException, CFInternalErrorException
  {
    try
    {
      // The int array goes in without boxing, as arrays are already Objects. RMI serializes it, so
      // changes made on the far side never reach the caller's array.
      Object result = this.ref.invoke(this, $method_getPredictedRatingList_7, new Object[] { new Integer(userId), itemIds }, 1656297501721447781L);
      
      return (ItemPrediction[])result;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (CFIllegalListParameterException e)
    {
      // Only the list exception is declared here. Its parent CFIllegalParameterException is not
      // caught separately, so one arriving as a plain parent instance would fall to the last
      // clause and be wrapped.
      throw e;
    }
    catch (CFInternalErrorException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
  
  /**
   * Same argument shape as getPredictedRating; the result is cast to a single ItemRating.
   */
  public ItemRating getRating(int userId, int itemId)
    throws RemoteException, CFIllegalParameterException, CFInternalErrorException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_getRating_8, new Object[] { new Integer(userId), new Integer(itemId) }, 2045721989129417629L);
      
      return (ItemRating)result;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (CFIllegalParameterException e)
    {
      throw e;
    }
    catch (CFInternalErrorException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
  
  public ItemRating[] getRatingList(int userId, int[] itemIds)
    throws RemoteException, CFIllegalListParameterException, CFInternalErrorException
  {
    try
    {
      // A userId plus an id array, as in getPredictedRatingList; the result is cast to
      // ItemRating[].
      Object result = this.ref.invoke(this, $method_getRatingList_9, new Object[] { new Integer(userId), itemIds }, -2731446951002018057L);
      
      return (ItemRating[])result;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (CFIllegalListParameterException e)
    {
      throw e;
    }
    catch (CFInternalErrorException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
  
  public ItemPrediction[] getRecommendations(int userId, int numRecs, int offset)
    throws RemoteException, CFIllegalParameterException, CFInternalErrorException
  {
    try
    {
      // Three ints are boxed in the order userId, numRecs, offset; the returned array of
      // predictions is cast from Object.
      Object result = this.ref.invoke(this, $method_getRecommendations_10, new Object[] { new Integer(userId), new Integer(numRecs), new Integer(offset) }, -2715700534127202027L);
      
      return (ItemPrediction[])result;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (CFIllegalParameterException e)
    {
      throw e;
    }
    catch (CFInternalErrorException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
  
  public ItemPrediction[] getRecommendationsByType(int userId, int numRecs, int offset, int typeId)
    throws RemoteException, CFIllegalParameterException, CFInternalErrorException
  {
    try
    {
      // Adds typeId as the fourth boxed argument; all positions follow the signature order.
      Object result = this.ref.invoke(this, $method_getRecommendationsByType_11, new Object[] { new Integer(userId), new Integer(numRecs), new Integer(offset), new Integer(typeId) }, 6617601340409807300L);
      
      return (ItemPrediction[])result;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (CFIllegalParameterException e)
    {
      throw e;
    }
    catch (CFInternalErrorException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
  
  /**
   * The result is cast to String; RemoteException is the only declared checked exception, so any
   * other checked one is wrapped.
   */
  public String getStatistics()
    throws RemoteException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_getStatistics_12, null, -2428312237231666787L);
      return (String)result;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
  
  public ItemRating[] getUserRatingList(int userId)
    throws RemoteException, CFIllegalParameterException
  {
    try
    {
      // Same shape as getItemRatingList, but keyed by userId.
      Object result = this.ref.invoke(this, $method_getUserRatingList_13, new Object[] { new Integer(userId) }, -7031078962480187503L);
      
      return (ItemRating[])result;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (CFIllegalParameterException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
  
  public void removeRating(int userId, int itemId)
    throws RemoteException, CFIllegalParameterException, CFInternalErrorException
  {
    try
    {
      // A void call: the value invoke returns is ignored, and finishing without an exception is
      // the only sign of success.
      this.ref.invoke(this, $method_removeRating_14, new Object[] { new Integer(userId), new Integer(itemId) }, -343892783087239870L);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (CFIllegalParameterException e)
    {
      throw e;
    }
    catch (CFInternalErrorException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
  
  public void removeRatingList(int userId, int[] itemIds)
    throws RemoteException, CFIllegalListParameterException, CFInternalErrorException
  {
    try
    {
      // A void call with the item id array sent by value.
      this.ref.invoke(this, $method_removeRatingList_15, new Object[] { new Integer(userId), itemIds }, 7940971782626283903L);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (CFIllegalListParameterException e)
    {
      throw e;
    }
    catch (CFInternalErrorException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
  
  public void setRating(int userId, int itemId, float rating)
    throws RemoteException, CFIllegalParameterException, CFInternalErrorException
  {
    try
    {
      // The float rating is boxed into a Float and passed third, after the two ids.
      this.ref.invoke(this, $method_setRating_16, new Object[] { new Integer(userId), new Integer(itemId), new Float(rating) }, 1637155264447218802L);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (CFIllegalParameterException e)
    {
      throw e;
    }
    catch (CFInternalErrorException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
  
  public int setRatingList(ItemRating[] ratings)
    throws RemoteException, CFIllegalListParameterException, CFInternalErrorException
  {
    try
    {
      // Sends one ItemRating array as the only argument and unboxes the returned Integer to int.
      Object result = this.ref.invoke(this, $method_setRatingList_17, new Object[] { ratings }, -8063502446419330383L);
      return ((Integer)result).intValue();
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (CFIllegalListParameterException e)
    {
      throw e;
    }
    catch (CFInternalErrorException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
  
  public void shutdown()
    throws RemoteException
  {
    try
    {
      // A void call with null arguments; the caller learns only whether the call completed or
      // threw.
      this.ref.invoke(this, $method_shutdown_18, null, -7207851917985848402L);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
  
  public String test()
    throws RemoteException
  {
    try
    {
      // No arguments and a String result, the same shape as getStatistics.
      Object result = this.ref.invoke(this, $method_test_19, null, 8458333016746673636L);
      return (String)result;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
}
