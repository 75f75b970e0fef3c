/*
 * Base type for the handlers stored by Commander. It holds a write-once identify, offers a shallow
 * clone, declares the renewable and reload contract, and can build a fresh object of the same
 * runtime class.
 */
package com.galrevan.android.framework;

public abstract class IFMHandler
implements Cloneable {

        public String identify = null;

        /// 获得对象标识
          public String getIdentify() {
                              return this.identify;
                                    }

            /// 设置对象标识
              public void setIdentify(String identify) {
                                  // The identify can be set only once; later calls leave the first
                                  // value in place.
                                  if (this.identify != null) {
                                                          return;
                                                                          }
                  this.identify = identify;
                          }

                  public Object clone() {
                                      try {
                                                              // Object.clone makes a shallow field copy; the class
                                                              // implements Cloneable, so this path is expected to
                                                              // succeed.
                                                              return super.clone();
                                                                              } catch(CloneNotSupportedException e) {
                                                                                                      return null;
                                                                                                                      }
                      }
                    /// 可重复使用的对象，在下次使用的时候，系统会自动copy一份给客户端使用
                    abstract public boolean renewable();

                      /// 重新读取配置文件
                      abstract public boolean reload();

                        /**
                         * Creates a new object of the runtime subclass through its no-arg
                         * constructor, so no field values, identify included, carry over. It
                         * returns null if the class cannot be instantiated or accessed.
                         */
                        public Object newInstance()
                          {
                                final Class<?> handlerClass = getClass();

                                try
                                  {
                                          return handlerClass.newInstance();
                                              } catch (IllegalAccessException exception)
                                                {
                            } catch (InstantiationException exception) 
                              {
                    }

                    return null;
        }
}
