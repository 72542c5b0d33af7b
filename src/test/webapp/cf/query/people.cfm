NAME,AGE
ann,31
bob,42
cy,23
