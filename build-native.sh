# Builds each C or C++ file of src/main/cpp into its own JNI library, lib<name>.so, in target/native.
set -e
mkdir -p target/native
for f in src/main/cpp/*.c; do
  [ -f "$f" ] || continue
  gcc -O2 -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o target/native/lib$(basename "$f" .c).so "$f" -lm
done
for f in src/main/cpp/*.cpp; do
  [ -f "$f" ] || continue
  g++ -O2 -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o target/native/lib$(basename "$f" .cpp).so "$f" $(pkg-config --libs dlib-1)
done
