/*
 * Holds one item with its predicted rating value, both replaceable through setters; toString
 * renders e.g. "[4.0] Book (id=7)", printing the raw value even when it is a sentinel.
 */
package org.valletia.clients.console;

public class Prediction {

     private Item item;
     private float predictionValue;

     public Prediction(Item item, float predictionValue) {
         this.item = item;
         this.predictionValue = predictionValue;
     }

     public Item getItem() {
         return item;
     }

     public void setItem(Item item) {
         this.item = item;
     }

     public float getPredictionValue() {
         return predictionValue;
     }

     public void setPredictionValue(float predictionValue) {
         this.predictionValue = predictionValue;
     }

     public String toString() {
         return "[" + predictionValue + "] " + item;
     }

}
